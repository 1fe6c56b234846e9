/*
 * Holds processing counters and findings, and sums them with addStats. In addStats, counts are
 * added and the modified and inoculated flags are OR-ed. vulnMap is merged key by key, and compMap
 * entries are copied, replacing any with the same key.
 */
package com.beldevan.process;

import com.beldevan.model.CustomerJar;
import com.beldevan.scan.Vuln;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Stats {
    /**
     * addStats never changes apId, so each Stats keeps its own.
     */
    private long apId;
    public int files = 0;
    public int wars = 0;
    public int ears = 0;
    public int jars = 0;
    public int classes = 0;
    public int methods = 0;
    public int vulns = 0;
    public boolean modified = false;
    public boolean inoculated = false;
    public final Map<String, CustomerJar> compMap = new HashMap<>();
    public Map<String, Set<Vuln>> vulnMap;

    /**
     * When this object has no vulnMap, it takes the other map object as-is. Otherwise, for a key
     * found in both maps, the other's vulns are added into this object's existing set.
     */
    public void addStats(Stats ostats) {
        this.modified = modified || ostats.modified;
        this.inoculated = inoculated || ostats.inoculated;
        this.wars += ostats.wars;
        this.ears += ostats.ears;
        this.jars += ostats.jars;
        this.classes += ostats.classes;
        this.methods += ostats.methods;
        this.files += ostats.files;
        this.vulns += ostats.vulns;
        if (ostats.vulnMap != null) {
            if (this.vulnMap == null) {
                this.vulnMap = ostats.vulnMap;
            } else {
                for (Map.Entry<String, Set<Vuln>> entry : ostats.vulnMap.entrySet()) {
                    this.vulnMap.merge(entry.getKey(), entry.getValue(), (v1, v2) -> {
                        v1.addAll(v2);
                        return v1;
                    });
                }
            }
        }
        // For a key found in both maps, the incoming CustomerJar wins.
        for (Map.Entry<String, CustomerJar> entry : ostats.compMap.entrySet()) {
            compMap.put(entry.getKey(), entry.getValue());
        }
    }

    public Map<String, Set<Vuln>> getVulnMap() {
        return this.vulnMap;
    }

    public long getApId() {
        return apId;
    }

    public void setApId(long apId) {
        this.apId = apId;
    }

}
