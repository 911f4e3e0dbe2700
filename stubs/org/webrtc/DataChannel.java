// Stand-in for WebRTC's org.webrtc.DataChannel: a message channel of a peer connection. Its messages travel over
// the peer connection's plain TCP link (see PeerConnection); it opens when that link is up.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
        public int id = -1;
        public String protocol = "";
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final PeerConnection peerConnection;
    private final String label;
    final int id;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection peerConnection, String label, int id) {
        this.peerConnection = peerConnection;
        this.label = label;
        this.id = id;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    /** False when the channel is not open or the message could not be written. */
    public boolean send(Buffer buffer) {
        return state == State.OPEN && peerConnection.send(id, buffer);
    }

    public void close() {
        if (state == State.CONNECTING || state == State.OPEN) {
            // Both changes are reported at once on the caller's thread here, while WebRTC closes
            // the channel asynchronously and tells observers later from its own thread.
            setState(State.CLOSING);
            setState(State.CLOSED);
        }
    }

    public void dispose() {
        close();
        observer = null;
    }

    void setState(State newState) {
        state = newState;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    void receive(Buffer buffer) {
        Observer current = observer;
        if (state == State.OPEN && current != null) {
            current.onMessage(buffer);
        }
    }
}
