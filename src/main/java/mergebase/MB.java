package mergebase;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The root static class which provides access to static
 * facts extracted for processing.
 */
public class MB {
	/**
	 * Get the static facts extracted for this
	 * JAR file, from the embedded .properties
	 * resource written to the JAR.
	 *
	 * @return
	 * 		Map of keys/values, or null if the resource is missing
	 * @throws
	 * 		Exception
	 */
	public static Map facts() throws Exception {
            try {
                // get the facts as a properties file, and convert to a map.
                InputStream is = myClass().getResourceAsStream(
                        "/META-INF/" + myClass().getName() + ".properties");
                // Returns null when the resource is missing, so callers must handle a null map.
                if (is == null) return null;
                Properties props = new Properties();
                props.load(is);
                is.close();
                // TreeMap gives the facts in sorted key order.
                return new TreeMap(props);
            } catch (IllegalStateException e) {
                return null;
            }
        }

	public static void main(String[] args) throws Exception {
		StringBuilder b = new StringBuilder();
		b.append("{\n");
		Map facts = facts();
		// Without the embedded resource there are no facts to print.
		if (facts == null) {
			System.out.println("Facts: {}");
			return;
		}
		for (Map.Entry e : (Set<Map.Entry>) facts.entrySet()) {
			b.append('"').append(e.getKey()).append("\":\"")
				.append(e.getValue()).append("\",\n");
		}
		// Drops the trailing comma and newline; this assumes at least one fact was appended.
		b.setLength(b.length() - 2);
		b.append("\n}");
		System.out.println("Facts: " + b);
	}

        public static Class myClass() {
            // Throws unless the mb.test system property is set.
            if (System.getProperty("mb.test") == null) throw new RuntimeException("myClass() body should be replaced");
            return MB.class;
        }
}
