// Stand-in for WebRTC's org.webrtc.MediaConstraints: constraints on a peer connection's media; the stand-in has no media, so none apply.
package org.webrtc;

/**
 * Empty here; WebRTC's class holds mandatory and optional key-value lists.
 */
public class MediaConstraints {
}
