// Stand-in for WebRTC's org.webrtc.MediaStream: a stream of media tracks; the stand-in has no media.
package org.webrtc;

public class MediaStream {
}
