/*
 * An immutable CVE entry holding an id and two integer CVSS scores, written to JSON as id, v2 and
 * v3.
 */
package com.beldevan.model;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class InoCVE {

    private final String id;

    private final int cvssV2;
    private final int cvssV3;

    public InoCVE(String id, int cvssV2, int cvssV3) {
        this.id = id;
        this.cvssV2 = cvssV2;
        this.cvssV3 = cvssV3;
    }

    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // id must be non-null, because JsonObjectBuilder.add rejects a null String value.
        builder.add("id", id);
        builder.add("v2", cvssV2);
        builder.add("v3", cvssV3);
        return builder.build();
    }

    public String getId() {
        return id;
    }

    public int getCvssV2() {
        return cvssV2;
    }

    public int getCvssV3() {
        return cvssV3;
    }
}
