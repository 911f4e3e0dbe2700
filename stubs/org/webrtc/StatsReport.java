// Stand-in for WebRTC's org.webrtc.StatsReport: one statistics report, its values as name/value pairs.
package org.webrtc;

import java.util.Map;

public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    /**
     * WebRTC holds these as a StatsReport.Value array, not a map.
     */
    public final Map<String, String> values;

    public StatsReport(String id, String type, double timestamp, Map<String, String> values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        return "[id: " + id + ", type: " + type + ", timestamp: " + timestamp + ", values: " + values + "]";
    }
}
