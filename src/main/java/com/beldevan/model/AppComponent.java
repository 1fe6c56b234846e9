/*
 * A mutable record of one component found in an application: its content hash, a match flag,
 * group, artifact and version coordinates, and its file path. It is usually built from a
 * CustomerJar, then serialised with toJson. The static getHash folds the hashes of a whole list of
 * components into one long through Hasher.
 */
package com.beldevan.model;

import com.beldevan.util.Hasher;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class AppComponent {
    private long hash;
    private boolean matched;
    private String groupId;
    private String artifactId;
    private String version;
    private String filePath;

    public AppComponent() {
    }

    /**
     * Copies the jar's hash, path and coordinates; matched keeps its default of false until
     * setMatched is called.
     */
    public AppComponent(CustomerJar customerJar) {
        this.hash = customerJar.getHash();
        this.filePath = customerJar.getFilePath();
        // A null group id is stored as "" because JsonObjectBuilder.add throws
        // NullPointerException on a null String value. Only groupId gets this treatment, so
        // artifactId, version and filePath must be non-null before toJson is called.
        if (customerJar.getGroupId() == null) {
            groupId = "";
        } else {
            groupId = customerJar.getGroupId();
        }
        artifactId = customerJar.getArtifactId();
        version = customerJar.getVersionString();
    }

    public long getHash() {
        return hash;
    }

    public void setHash(long hash) {
        this.hash = hash;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Emits six keys named after the fields; hash is written as a JSON number and matched as a
     * JSON boolean.
     */
    public JsonObject toJson() {
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        objectBuilder.add("hash", hash);
        objectBuilder.add("matched", matched);
        objectBuilder.add("groupId", groupId);
        objectBuilder.add("artifactId", artifactId);
        objectBuilder.add("version", version);
        objectBuilder.add("filePath", filePath);
        return objectBuilder.build();
    }

    /**
     * Collects the component hashes in list order and hands them to Hasher.hashLongs; an empty
     * list passes an empty list through.
     */
    public static long getHash(List<AppComponent> appComponents) {
        List<Long> hashes = appComponents.stream()
                                         .map(AppComponent::getHash)
                                         .collect(Collectors.toList());
        return Hasher.hashLongs(hashes);
    }

}
