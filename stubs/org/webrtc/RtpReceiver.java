// Stand-in for WebRTC's org.webrtc.RtpReceiver: a receiver of a remote media track; the stand-in has no media.
package org.webrtc;

public class RtpReceiver {
}
