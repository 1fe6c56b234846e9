/*
 * Groups an id with the list of AppComponents found for that profile and serialises both to JSON.
 */
package com.beldevan.model;

import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class AppProfile {
    private long id;
    /**
     * Starts as an immutable empty list, so toJson works before setAppComponents is called.
     */
    private List<AppComponent> appComponents = Collections.emptyList();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<AppComponent> getAppComponents() {
        return appComponents;
    }

    public void setAppComponents(List<AppComponent> appComponents) {
        this.appComponents = appComponents;
    }

    public JsonObject toJson() {
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        objectBuilder.add("id", id);

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // Each component's own toJson becomes one array element, in list order; no components
        // gives an empty array.
        appComponents.forEach(ac -> arrayBuilder.add(ac.toJson()));
        objectBuilder.add("appComponents", arrayBuilder);

        return objectBuilder.build();
    }
}
