// Stand-in for WebRTC's org.webrtc.RTCStatsReport: a statistics report of a peer connection.
package org.webrtc;

/**
 * Empty, where WebRTC's carries a timestamp and a map of stats.
 */
public class RTCStatsReport {
}
