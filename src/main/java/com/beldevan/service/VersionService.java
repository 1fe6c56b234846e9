/*
 * Parses file names into version information. getFileNameVersionInfo returns {name, version, type}
 * by splitting at the last dot and at the first '-' that is followed by a digit.
 * extractVersionFromPackageName applies naming rules for .deb and .rpm files only, and returns
 * null for any other file name. Both methods look only at the last element of the path.
 */
package com.beldevan.service;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public final class VersionService {

    private VersionService() {}

    public static String[] getFileNameVersionInfo(String path) {
        String versionString = "";
        String frontMatter = null;
        // Only the last path element is parsed, so directory names never leak into the result.
        String fileName = Paths.get(path).getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0) {
            String suffix = fileName.substring(dotIndex + 1);
            for (int i = 0; i < suffix.length(); i++) {
                char c = suffix.charAt(i);
                // A suffix holding a digit or '-' is treated as part of the version, not as a
                // type. For example "foo-1.2" keeps "foo-1.2" as the front matter, and the type is
                // empty.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    frontMatter = fileName;
                    break;
                }
            }
            if (frontMatter == null) frontMatter = fileName.substring(0, dotIndex);
        } else {
            frontMatter = fileName;
        }
        String type = fileName.substring(frontMatter.length());
        if (type.startsWith(".")) type = type.substring(1);

        // The version starts after the first '-' that is followed by a digit
        for (int dashIndex = frontMatter.indexOf('-'); dashIndex >= 0; ) {
            int nextIndex = dashIndex + 1;
            if (frontMatter.length() > nextIndex) {
                char c = frontMatter.charAt(nextIndex);
                if (c >= '0' && c <= '9') {
                    versionString = frontMatter.substring(nextIndex);
                    break;
                }
            }
            dashIndex = frontMatter.indexOf('-', nextIndex);
        }
        String name = frontMatter.substring(0, frontMatter.length() - versionString.length());
        if (name.endsWith("-")) {
            name = name.substring(0, name.length() - 1);
        }
        return new String[]{
                name, versionString, type
        };
    }

    /**
     * Exact, case-sensitive tokens that end the version part of an rpm name.
     */
    private static final Set<String> KNOWN_RPM_ARCHES = new TreeSet<String>(Arrays.asList(
            "aarch64", "alpha", "alphaev4", "alphaev45", "alphaev5",
            "alphaev56", "alphaev6", "alphaev67", "alphaev68", "alphaev7", "alphapca56",
            "amd64", "arm64", "armv5tejl", "armv5tel",
            "armv6hl", "armv6l", "armv7hl", "armv7hnl", "armv7l", "athlon",
            "geode", "i386", "i486",
            "i586", "i686", "ia32e", "ia64", "noarch",
            "ppc", "ppc64", "ppc64iseries", "ppc64le", "ppc64p7", "ppc64pseries",
            "s390", "s390x", "sh3", "sh4", "sh4a",
            "sparc", "sparc64", "sparc64v", "sparcv8", "sparcv9",
            "sparcv9v", "x86_64"
    ));

    /*
     * Extracts version information from a file name, by consulting the package-type specific
     * rules when there are any.
     */
    public static String extractVersionFromPackageName(String path) {
        String name = Paths.get(path).getFileName().toString();
        String versionString = null;
        if (name.endsWith(".deb")) {
            //  *.deb names look like name_version_arch.deb;
            //  the version is between the first and the last '_'
            int firstUnderscore = name.indexOf('_');
            int lastUnderscore = name.lastIndexOf('_');
            if ((lastUnderscore > firstUnderscore) && (firstUnderscore >= 0)) {
                // For example "pkg_1.2-3_amd64.deb" yields "1.2-3". A name with a single
                // underscore yields null.
                versionString = name.substring(firstUnderscore + 1, lastUnderscore);
            }
        } else if (name.endsWith(".rpm")) {
            //  *.rpm: the version starts after the first '-' followed by a digit,
            //  and its '.'-separated tokens are collected until an arch or "rpm" token
            StringBuilder buf = new StringBuilder();
            for (int dashIndex = name.indexOf('-');
                 dashIndex >= 0 && dashIndex + 1 < name.length();
                 dashIndex = name.indexOf('-', dashIndex + 1)) {
                char c = name.charAt(dashIndex + 1);
                if (Character.isDigit(c)) {
                    // Trace for "pkg-1.2.3-4.el8.x86_64.rpm": the tail "1.2.3-4.el8.x86_64.rpm"
                    // splits into 1, 2, 3-4, el8 and x86_64. Collection stops at the arch token,
                    // giving "1.2.3-4.el8". If the first token is already an arch, the result is
                    // "" and not null.
                    name = name.substring(dashIndex + 1);
                    for (String tok : name.split("\\.+")) {
                        if (KNOWN_RPM_ARCHES.contains(tok) || "rpm".equals(tok)) {
                            break;
                        } else {
                            if (buf.length() > 0) buf.append('.');
                            buf.append(tok);
                        }
                    }
                    versionString = buf.toString();
                    break;
                }
            }
        }
        return versionString;
    }


}
