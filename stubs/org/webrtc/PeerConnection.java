// Stand-in for WebRTC's org.webrtc.PeerConnection. No media and no ICE/DTLS/SCTP: it makes a plain SDP offer with one
// data-channel section, offers one active TCP host candidate, and once the remote answer is set it connects over
// TCP to the first remote TCP candidate whose port is not 9 (from the answer's a=candidate lines or
// addIceCandidate), reporting the signalling, ICE and connection states on the way. Data-channel messages travel
// over that link, each framed as: channel id (2 bytes), binary flag (1 byte), length (4 bytes, big-endian),
// payload. Observer callbacks run on the connection's own thread, as WebRTC's signalling thread.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, DataChannel> dataChannels = new HashMap<>();
    private final List<InetSocketAddress> remoteCandidates = new ArrayList<>();
    private SessionDescription remoteDescription;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile Socket socket;
    private DataOutputStream output;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        synchronized (dataChannels) {
            // An id below zero becomes the count of channels made so far, so the third such
            // channel gets 2; WebRTC lets the SCTP stack pick an unnegotiated channel's id.
            DataChannel channel = new DataChannel(this, label, init.id >= 0 ? init.id : dataChannels.size());
            dataChannels.put(channel.id, channel);
            return channel;
        }
    }

    /**
     * The constraints are ignored; WebRTC reads them (OfferToReceiveAudio, for one) and builds the
     * offer from the added tracks and channels.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sessionId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        String offer = "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
                + "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n"
                + "a=sctp-port:5000\r\n";
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer)));
    }

    /**
     * The SDP is never parsed and onSetFailure is never called, where WebRTC rejects a malformed
     * description; an answer set here reports no signalling change, where WebRTC reports STABLE.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            sdpObserver.onSetSuccess();
            if (description.type == SessionDescription.Type.OFFER) {
                observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0,
                        "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
    }

    /**
     * Any remote description reports STABLE, even an offer, for which WebRTC reports
     * HAVE_REMOTE_OFFER.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            remoteDescription = description;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.STABLE);
            for (String line : description.description.split("\r?\n")) {
                if (line.startsWith("a=candidate:")) {
                    addRemoteCandidate(line.substring(2));
                }
            }
            connect();
        });
    }

    /** False when the candidate line is malformed; only TCP candidates are connected to. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // A candidate is taken before any remote description and waits for one, where WebRTC
        // refuses it and returns false.
        if (candidate.sdp == null || candidate.sdp.trim().split(" ").length < 6) {
            return false;
        }
        post(() -> {
            addRemoteCandidate(candidate.sdp);
            connect();
        });
        return true;
    }

    /**
     * The track is ignored and every data channel is reported, where WebRTC limits the reports to
     * a given track.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            synchronized (dataChannels) {
                for (DataChannel channel : dataChannels.values()) {
                    Map<String, String> values = new HashMap<>();
                    values.put("label", channel.label());
                    values.put("state", channel.state().name());
                    reports.add(new StatsReport("datachannel_" + channel.id, "datachannel",
                            System.currentTimeMillis(), values));
                }
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    /**
     * These callbacks run on the caller's thread, where WebRTC calls them on its signalling
     * thread.
     */
    public void close() {
        if (connectionState == PeerConnectionState.CLOSED) {
            return;
        }
        connectionState = PeerConnectionState.CLOSED;
        closeSocket();
        for (DataChannel channel : channels()) {
            channel.close();
        }
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        thread.shutdown();
    }

    boolean send(int channelId, DataChannel.Buffer buffer) {
        DataOutputStream out = output;
        if (out == null) {
            return false;
        }
        byte[] payload = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(payload);
        try {
            synchronized (out) {
                out.writeShort(channelId);
                out.writeByte(buffer.binary ? 1 : 0);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void addRemoteCandidate(String candidate) {
        String[] fields = candidate.trim().split(" ");
        if (fields.length > 5 && fields[2].equalsIgnoreCase("tcp") && !fields[5].equals("9")) {
            remoteCandidates.add(new InetSocketAddress(fields[4], Integer.parseInt(fields[5])));
        }
    }

    private void connect() {
        if (remoteDescription == null || socket != null || remoteCandidates.isEmpty()
                || connectionState == PeerConnectionState.CLOSED) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        setConnectionState(PeerConnectionState.CONNECTING);
        socket = new Socket();
        try {
            socket.connect(remoteCandidates.get(0), 10000);
            output = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            setConnectionState(PeerConnectionState.FAILED);
            return;
        }
        Socket connected = socket;
        Thread reader = new Thread(() -> read(connected), "PeerConnection-link");
        reader.setDaemon(true);
        reader.start();
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        setConnectionState(PeerConnectionState.CONNECTED);
        for (DataChannel channel : channels()) {
            channel.setState(DataChannel.State.OPEN);
        }
    }

    private void read(Socket link) {
        try {
            DataInputStream in = new DataInputStream(link.getInputStream());
            while (true) {
                int channelId = in.readUnsignedShort();
                boolean binary = in.readByte() != 0;
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                DataChannel channel;
                synchronized (dataChannels) {
                    channel = dataChannels.get(channelId);
                }
                if (channel != null) {
                    post(() -> channel.receive(new DataChannel.Buffer(ByteBuffer.wrap(payload), binary)));
                }
            }
        } catch (IOException e) {
            post(() -> {
                if (connectionState == PeerConnectionState.CLOSED) {
                    return;
                }
                for (DataChannel channel : channels()) {
                    channel.close();
                }
                observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                setConnectionState(PeerConnectionState.DISCONNECTED);
            });
        }
    }

    private void setConnectionState(PeerConnectionState newState) {
        connectionState = newState;
        observer.onConnectionChange(newState);
    }

    private List<DataChannel> channels() {
        synchronized (dataChannels) {
            return new ArrayList<>(dataChannels.values());
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        output = null;
    }

    private void post(Runnable task) {
        if (!thread.isShutdown()) {
            thread.execute(task);
        }
    }
}
