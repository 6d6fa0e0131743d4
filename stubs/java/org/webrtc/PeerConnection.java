/*
 * Stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android, whose native library
 * loads on neither build machine): only the members this app calls. A peer connection with Plan-B streams that does the
 * signalling work for real and moves no media: createOffer/createAnswer write a plain SDP text with an
 * audio and/or video section for the local tracks and the OfferToReceive* constraints (an answer mirrors
 * the offer's sections), the descriptions are checked against the signaling state and stored, setting
 * the local description gathers one host candidate on 127.0.0.1 (a UDP port bound for the connection;
 * the configured TURN servers are not contacted), setting the remote description makes the remote
 * stream from the sections the peer sends (a=msid names it), and once both descriptions are set and a
 * remote candidate has come in, ICE goes CHECKING then CONNECTED. close() reports CLOSED. All work and
 * callbacks run on the factory's signaling thread.
 */
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;

        public IceServer(String uri, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.uri = uri;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section of an SDP text. */
    private static class Section {
        String kind;
        String direction = "sendrecv";
        String streamId;
        String trackId;

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private final Observer observer;
    private final long sessionId = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private int sessionVersion = 1;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private DatagramSocket hostSocket;
    private IceCandidate hostCandidate;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        // No onRenegotiationNeeded callback follows, whereas the engine fires one after a stream
        // is added to an open connection.
        return PeerConnectionFactory.invoke(() -> signalingState != SignalingState.CLOSED && localStreams.add(stream));
    }

    public void removeStream(MediaStream stream) {
        PeerConnectionFactory.invoke(() -> localStreams.remove(stream));
    }

    public SignalingState signalingState() {
        return PeerConnectionFactory.invoke(() -> signalingState);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (String kind : new String[] {"audio", "video"}) {
                String receive = "OfferToReceive" + (kind.equals("audio") ? "Audio" : "Video");
                Section section = localSection(kind, true, "true".equals(constraint(constraints, receive)));
                if (!section.direction.equals("inactive")) {
                    sections.add(section);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (Section offered : parse(remoteDescription.description)) {
                sections.add(localSection(offered.kind, offered.receives(), offered.sends()));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> {
            SignalingState next = nextState(true, sdp.type);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            checkConnectivity();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        PeerConnectionFactory.post(() -> {
            // Any text is accepted here, since only m=, direction and a=msid lines are read,
            // whereas the engine parses the whole SDP and reports onSetFailure for text it cannot
            // parse.
            SignalingState next = nextState(false, sdp.type);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            setSignalingState(next);
            if (remoteStream == null) {
                // Only the first remote description that sends media makes a stream: later ones
                // neither replace it nor call onRemoveStream, and onAddTrack is never called,
                // whereas the engine reports added and removed remote streams and tracks on
                // renegotiation.
                addRemoteStream(parse(sdp.description));
            }
            sdpObserver.onSetSuccess();
            checkConnectivity();
        });
    }

    /** Fails, as the engine does, before a remote description is set or after close. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return PeerConnectionFactory.invoke(() -> {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
            // The candidate's text is stored but never read, so any candidate, even one naming no
            // reachable address, lets ICE reach CONNECTED.
            remoteCandidates.add(candidate);
            checkConnectivity();
            return true;
        });
    }

    public void close() {
        PeerConnectionFactory.invoke(() -> {
            if (signalingState == SignalingState.CLOSED) {
                return null;
            }
            setSignalingState(SignalingState.CLOSED);
            setIceConnectionState(IceConnectionState.CLOSED);
            localStreams.clear();
            if (hostSocket != null) {
                hostSocket.close();
            }
            return null;
        });
    }

    /** Closes the connection, as the engine does before freeing it. */
    public void dispose() {
        // Only closes: the local streams are not disposed here, whereas the engine's dispose also
        // disposes each stream it was given, and with it that stream's tracks.
        close();
    }

    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        switch (signalingState) {
            case STABLE:
                return type == SessionDescription.Type.OFFER
                        ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
            case HAVE_LOCAL_OFFER:
                return type == SessionDescription.Type.OFFER
                        ? (local ? SignalingState.HAVE_LOCAL_OFFER : null) : (local ? null : SignalingState.STABLE);
            case HAVE_REMOTE_OFFER:
                return type == SessionDescription.Type.OFFER
                        ? (local ? null : SignalingState.HAVE_REMOTE_OFFER) : (local ? SignalingState.STABLE : null);
            default:
                return null;
        }
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        if (iceConnectionState != state) {
            iceConnectionState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private void setIceGatheringState(IceGatheringState state) {
        iceGatheringState = state;
        observer.onIceGatheringChange(state);
    }

    /** Gathers once: a host candidate on a loopback UDP port, in the first media section. */
    private void gatherCandidates() {
        if (iceGatheringState != IceGatheringState.NEW) {
            return;
        }
        setIceGatheringState(IceGatheringState.GATHERING);
        List<Section> sections = parse(localDescription.description);
        try {
            hostSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            hostCandidate = new IceCandidate(sections.get(0).kind, 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + hostSocket.getLocalPort() + " typ host generation 0");
            observer.onIceCandidate(hostCandidate);
        } catch (SocketException | IndexOutOfBoundsException e) {
            // No port or no media section: no host candidate is gathered, so ICE cannot connect.
        }
        setIceGatheringState(IceGatheringState.COMPLETE);
    }

    private void checkConnectivity() {
        if (iceConnectionState == IceConnectionState.NEW && signalingState == SignalingState.STABLE
                && localDescription != null && remoteDescription != null
                && hostCandidate != null && !remoteCandidates.isEmpty()) {
            setIceConnectionState(IceConnectionState.CHECKING);
            setIceConnectionState(IceConnectionState.CONNECTED);
        }
    }

    private void addRemoteStream(List<Section> sections) {
        MediaStream stream = null;
        for (Section section : sections) {
            if (!section.sends()) {
                continue;
            }
            if (stream == null) {
                stream = new MediaStream(section.streamId != null ? section.streamId : "default");
            }
            if (section.kind.equals("audio")) {
                stream.addTrack(new AudioTrack(section.trackId != null ? section.trackId : "defaulta0"));
            } else {
                stream.addTrack(new VideoTrack(section.trackId != null ? section.trackId : "defaultv0"));
            }
        }
        if (stream != null) {
            remoteStream = stream;
            observer.onAddStream(stream);
        }
    }

    /** This side's section of a kind: it sends when a local stream has such a track and the peer may receive. */
    private Section localSection(String kind, boolean peerReceives, boolean receive) {
        Section section = new Section();
        section.kind = kind;
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty() && section.trackId == null) {
                section.streamId = stream.getId();
                section.trackId = tracks.get(0).id();
            }
        }
        boolean send = section.trackId != null && peerReceives;
        section.direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        return section;
    }

    private String write(List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(++sessionVersion).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        for (Section section : sections) {
            boolean audio = section.kind.equals("audio");
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=mid:").append(section.kind).append("\r\n");
            sdp.append("a=").append(section.direction).append("\r\n");
            sdp.append("a=rtpmap:").append(audio ? "111 opus/48000/2" : "96 VP8/90000").append("\r\n");
            if (section.sends()) {
                sdp.append("a=msid:").append(section.streamId).append(' ').append(section.trackId).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new Section();
                section.kind = line.substring(2, line.indexOf(' '));
                sections.add(section);
            } else if (section != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section.direction = line.substring(2);
            } else if (section != null && line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                section.streamId = ids[0];
                section.trackId = ids.length > 1 ? ids[1] : null;
            }
        }
        return sections;
    }

    private static String constraint(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }
}
