/*
 * Extracts a project's group, artifact, version, organization name and organization URL, either
 * from a pom.xml inside a jar or from a jar manifest's main attributes. For a jar, the pom.xml
 * entries are found with isPom, one is chosen by findBestPom, and its bytes are parsed by a SAX
 * handler that flattens elements into dotted-path keys such as "project.parent.version". Manifest
 * text is parsed by hand into header/value pairs, then mapped onto the same fields through
 * fallback chains. Either route yields a PomScan whose fields stay empty when nothing matched,
 * which isEmpty then reports.
 */
package com.beldevan.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** <p> A lightweight class that stores only the project metadata that matters here - basically groupId, artifactId, versionString. </p> */
public class PomScan {

	/**
	 * A shared blank instance; its isEmpty is true because all five string fields start as "".
	 */
	public static final PomScan NOT_A_ZIP = new PomScan();

	private String groupId = "";
	private String artifactId = "";
	private String versionString = "";
	private String org = "";
	private String orgUrl = "";
	private boolean isManifest = false;

	public PomScan() {
		//Do nothing
	}

	/**
	 * Splits at the first '/': "org.foo/bar" gives group "org.foo" and artifact "bar", "bar" gives
	 * group "" and artifact "bar", and null gives both "". The version is stored as given, even if
	 * null.
	 */
	public PomScan(String mavenId, String version) {
		mavenId = (mavenId != null ? mavenId.trim() : "");
		final int x = mavenId.indexOf('/');
		if (x >= 0) {
			final String g = mavenId.substring(0, x);
			if ((x - 1) < mavenId.length()) {
				final String a = mavenId.substring(x + 1);
				this.setGroupId(g);
				this.setArtifactId(a);
			} else {
				this.setGroupId(g);
				this.setArtifactId("");
			}
		} else {
			this.setGroupId("");
			this.setArtifactId(mavenId);
		}
		this.setVersionString(version);
	}

	/**
	 * True only when at least two entries pass the same isPom test that scanPomFile uses.
	 */
	public static boolean hasMultiplePoms(JarFile jarFile) {
		return jarFile.stream().filter(PomScan::isPom).count() > 1;
	}

	/**
	 * Reverses the splitting constructor, treating null parts as "" and dropping the slash when
	 * the group is empty, so group "org.foo" with artifact "bar" gives "org.foo/bar".
	 */
	public String getMavenId() {
		final String g = (this.groupId != null ? this.groupId.trim() : "");
		final String a = (this.artifactId != null ? this.artifactId.trim() : "");
		if ("".equals(g)) {
			return a;
		}
		return g + "/" + a;
	}

	@Override
	public String toString() {
		// For example "org.foo/bar" with version "1.2" prints "org.foo/bar-1.2"; a null version
		// prints as "null".
		final String mavenId = getMavenId();
		final String version = getVersionString();
		return mavenId + "-" + version;
	}

	public String getGroupId() {
		return groupId;
	}

	private void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getArtifactId() {
		return artifactId;
	}

	private void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	public String getVersionString() {
		return versionString;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	public String getOrg() {
		return org;
	}

	private void setOrg(String org) {
		this.org = org;
	}

	public String getOrgUrl() {
		return orgUrl;
	}

	private void setOrgUrl(String orgUrl) {
		this.orgUrl = orgUrl;
	}

	public boolean isManifest() {
		return isManifest;
	}

	private void setIsManifest(boolean isManifest) {
		this.isManifest = isManifest;
	}

	public boolean isEmpty() {
		// Each of the five string fields must be null or ""; the isManifest flag plays no part.
		final boolean versionEmpty = "".equals(this.versionString) || null == this.versionString;
		final boolean groupEmpty = "".equals(this.groupId) || null == this.groupId;
		final boolean artifactEmpty = "".equals(this.artifactId) || null == this.artifactId;
		final boolean urlEmpty = "".equals(this.orgUrl) || null == this.orgUrl;
		final boolean orgEmpty = "".equals(this.org) || null == this.org;
		return versionEmpty && groupEmpty && artifactEmpty && urlEmpty && orgEmpty;
	}

	/**
	 * Only a SecurityException becomes null; any other exception from scanPomFile still reaches
	 * the caller.
	 */
	public static PomScan scanPomFileSafe(String path, JarFile jarFile) {
		try {
			return scanPomFile(path, jarFile);
		} catch (SecurityException e) {
			return null;
		}
	}

	private static boolean isPom(JarEntry je) {
		// Matching ignores case under an English locale and needs a separator before the name, so
		// a top-level "pom.xml" entry does not count.
		String n = (je != null ? je.getName() : "");
		n = n.toLowerCase(Locale.ENGLISH);
		return n.endsWith("/pom.xml") || n.endsWith("\\pom.xml");
	}

	@NotNull
	public static PomScan scanPomFile(String path, JarFile jarFile) {
		final List<JarEntry> pomEntries = jarFile.stream().filter(PomScan::isPom).collect(Collectors.toList());
		if (!pomEntries.isEmpty()) {
			final ZipEntry pomEntry = findBestPom(path, pomEntries);
			InputStream in;
			try {
				in = jarFile.getInputStream(pomEntry);
			} catch (IOException e) {
				// A failure to open the chosen entry is rethrown unchecked, so the method keeps
				// its IOException-free signature.
				throw new RuntimeException("Failed to open zip entry [" + pomEntry.getName() + "] - ", e);
			}
			String name = pomEntry.getName();
			// The entry name gets a leading slash so the label reads like
			// "lib/x.jar!/META-INF/maven/g/a/pom.xml" in failure messages.
			if (!name.startsWith("\\") && !name.startsWith("/")) {
				name = "/" + name;
			}
			return scanPomFile(path + "!" + name, in, false);
		}
		// No pom.xml entry at all yields a blank result instead of null.
		return new PomScan();
	}

	/**
	 * Picks the first pom whose parent folder name starts the jar's file name: for jar
	 * "/libs/commons-io-2.11.jar", entry "META-INF/maven/commons-io/commons-io/pom.xml" has parent
	 * "commons-io" and wins; with no match the first entry found is used.
	 */
	private static ZipEntry findBestPom(String jarPath, List<JarEntry> pomEntries) {
		final String jarName = new File(jarPath).getName();
		for (JarEntry pom : pomEntries) {
			final File file = new File(pom.getName());
			final String parentDir = new File(file.getParent()).getName();
			if (jarName.startsWith(parentDir)) {
				return pom;
			}
		}
		return pomEntries.get(0);
	}

	@NotNull
	public static PomScan scanManifestFile(String path, InputStream in, boolean doClose) throws IOException {
		final Map<String, String> m = new TreeMap<>();
		final PomScan pom = new PomScan();
		try {
			InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
			BufferedReader br = new BufferedReader(isr);
			String key = null;
			StringBuilder buf = null;
			String line;
			// Manifest lines beginning with whitespace continue the previous value, so their first
			// character is dropped and the rest appended; a new non-blank header line first stores
			// the pending key.
			while ((line = br.readLine()) != null) {
				if (line.length() > 0) {
					char c = line.charAt(0);
					if (!Character.isWhitespace(c)) {
						if (key != null) {
							m.put(key, getManifestEntryValue(buf));
							key = null;
						}
						int x = line.indexOf(':');
						// A colon at index 0 or no colon sets no key, so such a line and its
						// continuation lines are never stored as a value.
						if (x >= 1) {
							key = line.substring(0, x);
							buf = new StringBuilder();
							buf.append(line.substring(x + 1));
						}
					} else {
						buf.append(line.substring(1));
					}
				}
			}
			if (key != null) {
				m.put(key, getManifestEntryValue(buf));
			}
			String groupId = null;
			String artifactId = m.get("Bundle-Name");
			String autoModuleName = m.get("Automatic-Module-Name");
			// A dotted Bundle-Name such as "org.foo.bar" splits at the last dot into group
			// "org.foo" and artifact "bar".
			if (artifactId != null) {
				final int x = artifactId.lastIndexOf('.');
				if (x >= 0) {
					groupId = artifactId.substring(0, x);
					artifactId = artifactId.substring(x + 1);
				}
			}
			// A colon in Automatic-Module-Name overrides the group taken from Bundle-Name, but
			// fills the artifact only when Bundle-Name gave none.
			if (autoModuleName != null) {
				final int x = autoModuleName.lastIndexOf(':');
				if (x >= 0) {
					groupId = autoModuleName.substring(0, x).trim();
					if (artifactId == null) {
						artifactId = autoModuleName.substring(x + 1).trim();
					}
				}
			}
			if (groupId == null) {
				groupId = m.get("Implementation-Vendor-Id");
			}
			// The organization falls back in order to Implementation-Vendor, Specification-Vendor,
			// the derived group, then Application-Name.
			String org = m.get("Implementation-Vendor");
			if (org == null) {
				org = m.get("Specification-Vendor");
				if (org == null) {
					org = groupId;
					if (org == null) {
						org = m.get("Application-Name");
					}
				}
			}
			final String version = m.get("Implementation-Version");
			final String url = m.get("Bundle-DocURL");

			pom.setOrg(org);
			pom.setGroupId(groupId);
			pom.setVersionString(version);
			pom.setArtifactId(artifactId);
			pom.setOrgUrl(url);
			pom.setIsManifest(true);

		} catch (RuntimeException | IOException e) {
			// Any parse or read failure is printed and returns the PomScan as built so far; its
			// fields stay empty because the setters run only after all parsing succeeds.
			System.out.println("FAILURE: " + path + " " + e);
			return pom;
		} finally {
			if (doClose) {
				in.close();
			}
		}
		return pom;
	}

	/**
	 * Trims the value and removes one pair of enclosing double quotes, so "\"abc\"" becomes "abc".
	 */
	@NotNull
	public static String getManifestEntryValue(StringBuilder buf) {
		String s = buf.toString().trim();
		if (s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, (s.length() - 1));
		}
		return s;
	}

	@NotNull
	public static PomScan scanPomFile(String path, InputStream in, boolean doClose) {
		final PomScan pom = new PomScan();
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Never resolve external entities or DTDs from untrusted pom.xml files.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser saxParser = factory.newSAXParser();

			final Sax2Map sax2map = new Sax2Map();
			try {
				// The bytes are decoded and re-encoded as UTF-8, so malformed byte sequences reach
				// the parser as replacement characters.
				final byte[] bytes = Bytes.streamToBytes(in, doClose);
				final String utf8 = new String(bytes, StandardCharsets.UTF_8);
				final ByteArrayInputStream bis = new ByteArrayInputStream(utf8.getBytes(StandardCharsets.UTF_8));
				saxParser.parse(new InputSource(bis), sax2map);
				// Keys are dotted element paths; where a path repeats in the document, the map
				// holds the last value seen.
				final Map<String, String> m = new TreeMap<>(sax2map.getMap());
				final String groupId = getPomField(m, "groupId");
				final String versionString = getPomField(m, "version");
				final String artifactId = m.get("project.artifactId");
				final String orgName = m.get("project.organization.name");
				final String orgUrl = m.get("project.url");
				pom.setOrg(orgName);
				pom.setOrgUrl(orgUrl);
				pom.setGroupId(groupId);
				pom.setVersionString(versionString);
				pom.setIsManifest(false);
				// An artifact named "commons-collections3" is reported as "commons-collections";
				// every other artifact passes through unchanged.
				if ("commons-collections3".equals(artifactId)) {
					pom.setArtifactId("commons-collections");
				} else {
					pom.setArtifactId(artifactId);
				}
			} catch (SAXException | IOException | RuntimeException e) {
				// A failure while parsing one document is printed, and the result is still
				// returned, with empty fields where the setters never ran.
				System.out.println("FAILURE - pom.xml parsing failed: " + path + " " + e);
			}
			return pom;
		} catch (SAXException | ParserConfigurationException e) {
			// Failure to build the parser, including a feature the factory does not support, is
			// thrown unchecked as PomScanException.
			throw new PomScanException("FAILURE - SAX creation failed: " + path + " " + e, e);
		}
	}

	@NotNull
	private static String getPomField(Map<String, String> map, String field) {
		String value = map.get("project." + field);
		if (value == null) {
			value = map.get("project.parent." + field);
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

}
