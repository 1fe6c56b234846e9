/*
 * A known library release identified by group, artifact and version. It carries two match scores
 * set after construction and a list of InoCVE entries that callers add to through getCveList.
 * getJson renders it compactly, with the scores as scaled integers and the CVEs only on request.
 */
package com.beldevan.model;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class InoComponent {

    private String groupId;
    private String artifactId;
    private String versionString;

    private double match;
    private double reverseMatch;

    /**
     * Mutable and shared by reference; getCveList returns this same list for callers to fill.
     */
    private List<InoCVE> cveList = new ArrayList<>();

    public InoComponent(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.versionString = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersionString() {
        return versionString;
    }

    public double getMatch() {
        return match;
    }

    public void setMatch(double match) {
        this.match = match;
    }

    public double getReverseMatch() {
        return reverseMatch;
    }

    public void setReverseMatch(double reverseMatch) {
        this.reverseMatch = reverseMatch;
    }

    public List<InoCVE> getCveList() {
        return cveList;
    }

    @Override
    public String toString() {
        // This "group/artifact@version" string is also the JSON id; null parts print as "null"
        // instead of failing.
        return groupId + "/" + artifactId + "@" + versionString;
    }

    JsonObject getJson(boolean brief) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("id", this.toString());
        // Scores are scaled by 100,000 and rounded to a long, e.g. a match of 0.123456 gives
        // 12345.6, written as 12346.
        builder.add("p", Math.round(100_000 * match));
        builder.add("rp", Math.round(100_000 * reverseMatch));
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // The "cve" key is left out entirely when brief is true or the list is empty, so consumers
        // must treat a missing key as no CVEs.
        if (!brief && !cveList.isEmpty()) {
            for (InoCVE cve : cveList) {
                arrayBuilder.add(cve.getJson());
            }
            builder.add("cve", arrayBuilder);
        }
        return builder.build();
    }
}
