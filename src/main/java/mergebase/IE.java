/*
 * Registers this class at load time, through reflection, in IERunner's shared maps, keyed by
 * application name and the "hash" fact. The mitigation mode, set through the three setters,
 * decides what ping does: KILL throws a RuntimeException, SURVEIL tallies per-method counts in
 * IE_STATS, and any other mode only bumps COUNTER. stats() drains both tallies into one map and
 * resets them, so each call reports only the calls since the previous one.
 */
package mergebase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This represents a single IE which uses simple
 * counters to collect stats.
 */
public class IE {
    private IE() {
    }

    public static String ACTIVE_MITIGATION = "NO_ACTION";
    /**
     * Keys are "class.method+signature" strings and values are Integer call counts; access is
     * guarded by locking on the map itself.
     */
    final static Map IE_STATS = new HashMap();

    private final static String MB_APPLICATION = "mb_application";

    public static Integer COUNTER;

    static {
        try {
            // Get facts and register our class in the global IERunner.IE_MAP; IERunner sits in
            // this class's package (mergebase, or mergebasez in signed jars)
            String ieName = myClass().getName();
            // IERunner is loaded by name from the same package as this class's runtime name,
            // through this class's own loader.
            Class ieRunner = myClass().getClassLoader()
                    .loadClass(ieName.substring(0, ieName.lastIndexOf('.')) + ".IERunner");

            // IERunner.IE_MAP is a map of (APPLICATION ==> (HASH ==> IE class list))
            Field ieMapField = ieRunner.getDeclaredField("IE_MAP");
            Map<String, Map<String, List<Class>>> ieMap = (Map) ieMapField.get(ieRunner);

            String appName;

            // When the mb_application environment variable is set, it overrides the "app" fact as
            // the application key.
            if (System.getenv(MB_APPLICATION) != null) {
                appName = System.getenv(MB_APPLICATION);
            } else {
                appName = (String) facts().get("app");
            }

            Map<String, List<Class>> pathIEs = ieMap.get(appName);
            if (pathIEs == null) {
                pathIEs = new HashMap<String, List<Class>>();
                ieMap.put(appName, pathIEs);
            }

            List<Class> ies = null;
            Class ie = myClass();
            String path = (String) facts().get("hash");
            // Classes with the same app and hash share one list, e.g. two registrations under app
            // A and hash H give A -> H -> [first, second].
            if (!pathIEs.containsKey(path)) {
                ies = new ArrayList<Class>();
                pathIEs.put(path, ies);
            } else {
                ies = pathIEs.get(path);
            }
            ies.add(ie);

            // put this application's timestamp, if absent.
            Field tsMapField = ieRunner.getDeclaredField("TIMESTAMP_MAP");
            Map tsMap = (Map) tsMapField.get(ieRunner);
            // Only the first class registered for an app records its timestamp.
            if (!tsMap.containsKey(appName)) {
                tsMap.put(appName, facts().get("timestamp"));
            }

        } catch (Exception e) {
            System.err.println(new Date() + ": MergeBase: could not initialize");
            e.printStackTrace();
        }

        // This runs after the try block, so COUNTER is non-null even when registration fails, and
        // ping never unboxes null.
        COUNTER = 0;
    }

    public static void ping(String className, String methName, String signature) {
        COUNTER++;
        if ("KILL".equals(ACTIVE_MITIGATION)) {
            throw new RuntimeException("MERGEBASE KILL MITIGATION via call to " +
                    className + "." + methName + signature);
        } else if ("SURVEIL".equals(ACTIVE_MITIGATION)) {
            String key = className + "." + methName + signature;
            synchronized (IE_STATS) {
                if (!IE_STATS.containsKey(key)) {
                    IE_STATS.put(key, 0);
                }
                int stat = (Integer) IE_STATS.get(key) + 1;
                IE_STATS.put(key, stat);
            }
        }
    }

    public static void setNoAction() {
        setMitigation("NO_ACTION");
    }

    public static void setMonitor() {
        setMitigation("SURVEIL");
    }

    public static void setKill() {
        setMitigation("KILL");
    }

    private static void setMitigation(String action) {
        // Logging and assignment happen only on a real change, so setting the same mode again
        // prints nothing.
        if (!ACTIVE_MITIGATION.equals(action)) {
            System.out.println(new Date() +
                    ": MB INFO: mitigation -> " + action + " for " + myClass().getName());
            ACTIVE_MITIGATION = action;
        }
    }

    // collect/reset stats about this IE
    public static Map stats() {
        Map stats;
        synchronized (IE_STATS) {
            // The copy and the clear happen under one lock, so no SURVEIL count is lost or
            // reported twice.
            stats = new HashMap(IE_STATS);
            IE_STATS.clear();
        }
        // The total ping count goes under the class name plus ".ping()V", next to the per-method
        // counts.
        stats.put(myClass().getName() + ".ping()V", COUNTER);
        COUNTER = 0;
        return stats;
    }

    public static Map facts() throws Exception {
        return MB.facts();
    }

    public static Class myClass() {
        if (!IERunner.TEST) throw new RuntimeException("myClass() body should be replaced");
        return IE.class;
    }
}
