// Stand-in for WebRTC's org.webrtc.StatsObserver: receives the reports of PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
