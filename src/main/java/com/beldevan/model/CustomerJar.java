/*
 * A mutable description of a jar seen at a customer site: hash, coordinates, version and path. It
 * also holds a set of extra long hashes that callers fill through getHashes. getPropertiesBytes
 * turns the jar hash plus caller-supplied context into UTF-8 key=value text.
 */
package com.beldevan.model;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomerJar {
    private long hash;
    private String groupId;
    private String artifactId;

    private String versionString;
    private String filePath;

    /**
     * Final but handed out by getHashes, so callers add to this same set rather than replacing it.
     */
    private final Set<Long> hashes = new HashSet<>();

    public CustomerJar() {
    }

    public long getHash() {
        return hash;
    }

    public void setHash(long hash) {
        this.hash = hash;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String version) {
        this.versionString = version;
    }

    public Set<Long> getHashes() {
        return hashes;
    }

    /**
     * Builds "key=value\n" lines for hash, apId, timestamp in epoch milliseconds and, only when
     * non-null, app. For example, hash 42, apId 7 and app "shop" give lines such as hash=42,
     * apId=7 and app=shop. The lines come in HashMap order, which is not fixed. timestamp must be
     * non-null because getTime is called on it.
     */
    public byte[] getPropertiesBytes(String application, Date timestamp, long apId) {
        Map<String, Object> facts = new HashMap<>();
        facts.put("hash", hash);
        facts.put("apId", apId);
        if (application != null) facts.put("app", application);
        facts.put("timestamp", timestamp.getTime());

        StringBuilder buf = new StringBuilder(1024);
        for (Map.Entry<String, Object> entry : facts.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue().toString();
            k = k != null ? k.trim() : "";
            v = v != null ? v.trim() : "";
            // Values are trimmed first, so an application made only of whitespace drops its app
            // line entirely.
            if (!"".equals(v)) {
                buf.append(k).append("=").append(v).append("\n");
            }
        }
        return buf.toString().getBytes(StandardCharsets.UTF_8);
    }


    @Override
    public String toString() {
        // Only the file path is shown; hash and coordinates are left out.
        return "Instance{" +
                "file'" + filePath + '\'' +
                '}';
    }
}
