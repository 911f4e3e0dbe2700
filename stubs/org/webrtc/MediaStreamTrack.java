// Stand-in for WebRTC's org.webrtc.MediaStreamTrack: a media track; the stand-in has no media.
package org.webrtc;

public class MediaStreamTrack {
}
