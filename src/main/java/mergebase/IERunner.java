package mergebase;

import java.util.HashMap;
import java.util.Map;

/**
 * Template of the class injected as "&lt;package&gt;.IERunner": IE registers itself in these maps
 * by reflection, and IncidentEngineService replaces the bodies of url(), version() and
 * getCustomerId(). It is rewritten to class-file version 47, so it holds no lambdas and no class
 * literals.
 */
public class IERunner {

    // IE_MAP is a map of (APPLICATION ==> (HASH ==> IE class list))
    public static final Map IE_MAP = new HashMap();
    // APPLICATION ==> timestamp of the inoculation
    public static final Map TIMESTAMP_MAP = new HashMap();

    /**
     * Read once when the class loads; later changes to mb.test are not seen.
     */
    public static boolean TEST = System.getProperty("mb.test") != null;

    /**
     * Keep this signature as is: only the body is replaced.
     */
    public static String url() {
        return "";
    }

    public static String version() {
        return "";
    }

    public static String getCustomerId() {
        return "";
    }
}
