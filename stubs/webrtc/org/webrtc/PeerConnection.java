// Stand-in for the WebRTC Android library's peer connection (media and network parts that can't
// run here): offers and answers are SDP built from the local tracks and the remote offer, host ICE
// candidates come from this machine's addresses, and ICE connects once both descriptions and a
// remote candidate are set. No media leaves the process, so there is no network delay or loss.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Unlike the WebRTC library's enum, there is no COMPLETED state, so a connection here stops at
     * CONNECTED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * The library's HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER states are missing here, and
     * apply treats every description that is not an offer as a final answer.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /**
     * The library also has TLS_CERT_POLICY_INSECURE_NO_CHECK, which is missing here.
     */
    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;

        private IceServer(Builder builder) {
            uri = builder.uri;
            username = builder.username;
            password = builder.password;
            tlsCertPolicy = builder.tlsCertPolicy;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(this);
            }
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "] [" + tlsCertPolicy + "]";
        }
    }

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

    /** One m= section of an SDP text. */
    private static class Media {
        final String kind;
        final int port;
        final String proto;
        final List<String> formats;
        final List<String> lines = new ArrayList<String>();

        Media(String mLine) {
            String[] fields = mLine.substring(2).split(" ");
            kind = fields[0];
            port = Integer.parseInt(fields[1]);
            proto = fields[2];
            formats = Arrays.asList(fields).subList(3, fields.length);
        }

        String mid(int index) {
            for (String line : lines) {
                if (line.startsWith("a=mid:")) return line.substring(6);
            }
            return String.valueOf(index);
        }

        String direction() {
            for (String direction : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
                if (lines.contains("a=" + direction)) return direction;
            }
            return "sendrecv";
        }

        boolean sends() {
            return port != 0 && direction().startsWith("send");
        }

        boolean receives() {
            return port != 0 && (direction().equals("sendrecv") || direction().equals("recvonly"));
        }

        /** "<payload> <codec>/<rate>..." of the codec's rtpmap line, or null. */
        String rtpmap(String codec) {
            for (String line : lines) {
                if (codec != null && line.startsWith("a=rtpmap:") && line.toLowerCase().contains(" " + codec.toLowerCase() + "/")) {
                    return line.substring(9);
                }
            }
            return null;
        }

        /** Stream and track ids from a=msid or a=ssrc msid lines; a default pair when there are none. */
        List<String[]> msids(int index) {
            List<String[]> ids = new ArrayList<String[]>();
            Set<String> seen = new HashSet<String>();
            for (String line : lines) {
                String value = line.startsWith("a=msid:") ? line.substring(7)
                        : line.startsWith("a=ssrc:") && line.contains(" msid:") ? line.substring(line.indexOf(" msid:") + 6) : null;
                if (value != null && value.trim().split(" ").length == 2 && seen.add(value.trim())) {
                    ids.add(value.trim().split(" "));
                }
            }
            if (ids.isEmpty()) ids.add(new String[] {"default", "default" + kind.charAt(0) + index});
            return ids;
        }
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<String, RtpReceiver>();
    private final Map<MediaStreamTrack, Long> ssrcs = new HashMap<MediaStreamTrack, Long>();
    private final Map<VideoTrack, Long> framesAtConnect = new HashMap<VideoTrack, Long>();
    private final List<IceCandidate> localCandidates = new ArrayList<IceCandidate>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final String cname = token(16);
    private final String fingerprint;
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 2;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private long connectedAt;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        // The fingerprint is 32 random bytes in hex, not the SHA-256 hash of a DTLS certificate as
        // the library's is; no certificate exists here and no DTLS handshake runs.
        StringBuilder fp = new StringBuilder();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        for (byte b : bytes) fp.append(fp.length() > 0 ? ":" : "").append(String.format("%02X", b));
        fingerprint = fp.toString();
        // Only host candidates are gathered: STUN and TURN servers would need the network.
        Logging.d(TAG, "Created with ICE servers " + iceServers + ", constraints " + constraints);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return new ArrayList<RtpReceiver>(receivers.values());
    }

    public boolean addStream(MediaStream stream) {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED || localStreams.contains(stream)) return false;
            localStreams.add(stream);
        }
        post(() -> observer.onRenegotiationNeeded());
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (this) {
            if (!localStreams.remove(stream)) return;
        }
        post(() -> observer.onRenegotiationNeeded());
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                sdp = signalingState == SignalingState.CLOSED ? null : buildOffer(constraints);
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                sdp = signalingState != SignalingState.HAVE_REMOTE_OFFER ? null : buildAnswer(parse(remoteDescription.description));
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            SignalingState before;
            SignalingState after;
            String error;
            synchronized (this) {
                before = signalingState;
                error = apply(sdp, true);
                after = signalingState;
            }
            if (error != null) {
                Logging.e(TAG, error);
                sdpObserver.onSetFailure(error);
                return;
            }
            if (after != before) observer.onSignalingChange(after);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            connectIfReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            List<MediaStream> added = new ArrayList<MediaStream>();
            List<MediaStream> removed = new ArrayList<MediaStream>();
            List<RtpReceiver> newReceivers = new ArrayList<RtpReceiver>();
            SignalingState before;
            SignalingState after;
            String error;
            synchronized (this) {
                before = signalingState;
                error = apply(sdp, false);
                after = signalingState;
                if (error == null) updateRemoteTracks(parse(sdp.description), added, newReceivers, removed);
            }
            if (error != null) {
                Logging.e(TAG, error);
                sdpObserver.onSetFailure(error);
                return;
            }
            if (after != before) observer.onSignalingChange(after);
            for (MediaStream stream : removed) observer.onRemoveStream(stream);
            for (RtpReceiver receiver : newReceivers) observer.onAddTrack(receiver, new MediaStream[] {receiver.stream});
            for (MediaStream stream : added) observer.onAddStream(stream);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /** False when there is no remote description yet, or the candidate names no remote m-line or is malformed. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED || remoteDescription == null) {
                Logging.e(TAG, "addIceCandidate: no remote description");
                return false;
            }
            List<Media> media = parse(remoteDescription.description);
            int index = candidate.sdpMLineIndex;
            for (int i = 0; i < media.size() && candidate.sdpMid != null; i++) {
                if (candidate.sdpMid.equals(media.get(i).mid(i))) index = i;
            }
            String[] fields = candidate.sdp.replaceFirst("^a=", "").split(" ");
            try {
                if (index < 0 || index >= media.size() || !fields[0].startsWith("candidate:") || !"typ".equals(fields[6])
                        || Integer.parseInt(fields[5]) <= 0) {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                Logging.e(TAG, "addIceCandidate: invalid candidate " + candidate);
                return false;
            }
            remoteCandidates.add(candidate);
        }
        post(() -> connectIfReady());
        return true;
    }

    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        post(() -> {
            StatsReport[] reports;
            synchronized (this) {
                reports = stats(track);
            }
            statsObserver.onComplete(reports);
        });
        return true;
    }

    public void close() {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) return;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            for (DatagramSocket socket : sockets) socket.close();
            sockets.clear();
        }
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    /** Closes the connection and disposes the remote tracks; no callback is made afterwards. */
    public void dispose() {
        close();
        disposed = true;
        synchronized (this) {
            // Local streams are only dropped from the list, not disposed; the WebRTC library's
            // dispose also disposes each local stream and its tracks.
            localStreams.clear();
            for (RtpReceiver receiver : receivers.values()) receiver.track().dispose();
            receivers.clear();
            remoteStreams.clear();
        }
    }

    private void post(final Runnable task) {
        factory.post(() -> {
            if (!disposed) task.run();
        });
    }

    /** Stores the description and moves the signaling state; an error text when the state does not allow it. */
    private String apply(SessionDescription sdp, boolean local) {
        String failed = "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: ";
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        SignalingState mine = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState theirs = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (offer ? signalingState != SignalingState.STABLE && signalingState != mine : signalingState != theirs) {
            return failed + "Called in wrong state: " + signalingState;
        }
        // Only the v=0 start, the m= line fields and, for an answer, the m-line count are checked
        // here; the library also rejects descriptions that lack lines it needs, such as the ICE
        // ufrag and password.
        try {
            List<Media> media = parse(sdp.description);
            if (!offer) {
                int offered = parse((local ? remoteDescription : localDescription).description).size();
                if (offered != media.size()) {
                    return failed + "The answer has " + media.size() + " m-lines, the offer " + offered;
                }
            }
        } catch (RuntimeException e) {
            return failed + "Invalid SDP: " + e.getMessage();
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        signalingState = offer ? mine : SignalingState.STABLE;
        return null;
    }

    private static List<Media> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) throw new IllegalArgumentException("no v=0 line");
        List<Media> media = new ArrayList<Media>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                media.add(new Media(line));
            } else if (!media.isEmpty()) {
                media.get(media.size() - 1).lines.add(line);
            }
        }
        return media;
    }

    /** The remote side's sending m-lines give the remote streams and tracks; gone ones are removed. */
    private void updateRemoteTracks(List<Media> media, List<MediaStream> added, List<RtpReceiver> newReceivers,
            List<MediaStream> removed) {
        Set<String> present = new HashSet<String>();
        for (int i = 0; i < media.size(); i++) {
            Media m = media.get(i);
            if (!m.sends() || m.rtpmap(codec(m.kind)) == null) continue;
            for (String[] msid : m.msids(i)) {
                String key = m.kind + " " + msid[0] + " " + msid[1];
                if (!present.add(key) || receivers.containsKey(key)) continue;
                MediaStream stream = remoteStreams.get(msid[0]);
                if (stream == null) {
                    stream = new MediaStream(msid[0]);
                    remoteStreams.put(msid[0], stream);
                    added.add(stream);
                }
                MediaStreamTrack track;
                if (m.kind.equals("audio")) {
                    AudioTrack audio = new AudioTrack(msid[1]);
                    stream.audioTracks.add(audio);
                    track = audio;
                } else {
                    VideoTrack video = new VideoTrack(msid[1], null);
                    stream.videoTracks.add(video);
                    track = video;
                }
                RtpReceiver receiver = new RtpReceiver(track, stream);
                receivers.put(key, receiver);
                newReceivers.add(receiver);
            }
        }
        for (Iterator<Map.Entry<String, RtpReceiver>> it = receivers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, RtpReceiver> entry = it.next();
            if (present.contains(entry.getKey())) continue;
            it.remove();
            MediaStream stream = entry.getValue().stream;
            stream.audioTracks.remove(entry.getValue().track());
            stream.videoTracks.remove(entry.getValue().track());
            if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty() && remoteStreams.remove(stream.label) != null) {
                removed.add(stream);
            }
        }
    }

    private String buildOffer(MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (String kind : new String[] {"audio", "video"}) {
            Map<MediaStreamTrack, String> tracks = localTracks(kind);
            String wanted = constraints == null ? null
                    : constraints.get(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            boolean receive = wanted != null ? Boolean.parseBoolean(wanted) : !tracks.isEmpty();
            if (tracks.isEmpty() && !receive) continue;
            // Only opus and VP8 are offered, one payload type each; the library's offers list many
            // codecs, along with related formats such as retransmission.
            section(sdp, kind, kind.equals("audio") ? "111 opus/48000/2" : "96 VP8/90000", kind, "actpass",
                    direction(!tracks.isEmpty(), receive), tracks);
        }
        return sdp.toString();
    }

    /** One section per offered m-line, in order; lines without a codec in common are rejected (port 0). */
    private String buildAnswer(List<Media> offer) {
        StringBuilder sdp = header();
        for (int i = 0; i < offer.size(); i++) {
            Media m = offer.get(i);
            // An offered line is accepted only if it names opus or VP8; codecs the library could
            // negotiate, such as H264 or VP9, lead here to a rejected line with port 0.
            String rtpmap = m.port == 0 ? null : m.rtpmap(codec(m.kind));
            if (rtpmap == null) {
                sdp.append("m=").append(m.kind).append(" 0 ").append(m.proto).append(' ').append(String.join(" ", m.formats))
                        .append("\r\na=mid:").append(m.mid(i)).append("\r\n");
                continue;
            }
            Map<MediaStreamTrack, String> tracks = m.receives() ? localTracks(m.kind) : new HashMap<MediaStreamTrack, String>();
            section(sdp, m.kind, rtpmap, m.mid(i), "active", direction(!tracks.isEmpty(), m.sends()), tracks);
        }
        return sdp.toString();
    }

    private StringBuilder header() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) sdp.append(' ').append(stream.label);
        return sdp.append("\r\n");
    }

    private void section(StringBuilder sdp, String kind, String rtpmap, String mid, String setup, String direction,
            Map<MediaStreamTrack, String> tracks) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(rtpmap, 0, rtpmap.indexOf(' '))
                .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                .append("\r\na=ice-pwd:").append(pwd).append("\r\na=fingerprint:sha-256 ").append(fingerprint)
                .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(mid).append("\r\na=").append(direction)
                .append("\r\na=rtcp-mux\r\na=rtpmap:").append(rtpmap).append("\r\n");
        for (Map.Entry<MediaStreamTrack, String> track : tracks.entrySet()) {
            Long ssrc = ssrcs.get(track.getKey());
            if (ssrc == null) {
                ssrc = (long) random.nextInt(Integer.MAX_VALUE);
                ssrcs.put(track.getKey(), ssrc);
            }
            sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\na=ssrc:").append(ssrc)
                    .append(" msid:").append(track.getValue()).append(' ').append(track.getKey().id).append("\r\n");
        }
    }

    /** The one codec of each kind: opus for audio, VP8 for video. */
    private static String codec(String kind) {
        return kind.equals("audio") ? "opus" : kind.equals("video") ? "VP8" : null;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    /** The local tracks of one kind, each with the label of its stream. */
    private Map<MediaStreamTrack, String> localTracks(String kind) {
        Map<MediaStreamTrack, String> tracks = new LinkedHashMap<MediaStreamTrack, String>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                if (!track.disposed) tracks.put(track, stream.label);
            }
        }
        return tracks;
    }

    /** One host candidate per local address for each active local m-line that has none yet. */
    private void gatherCandidates() {
        List<IceCandidate> gathered = new ArrayList<IceCandidate>();
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) return;
            List<Media> media = parse(localDescription.description);
            for (int i = 0; i < media.size(); i++) {
                if (media.get(i).port == 0 || hasLocalCandidate(i)) continue;
                for (InetAddress address : hostAddresses()) {
                    try {
                        DatagramSocket socket = new DatagramSocket(0, address);
                        sockets.add(socket);
                        long priority = (126L << 24) | ((65535L - sockets.size()) << 8) | 255;
                        String ip = address.getHostAddress();
                        // The socket only reserves a port and nothing reads from it, whereas the
                        // library's sockets carry STUN checks and media.
                        gathered.add(new IceCandidate(media.get(i).mid(i), i, "candidate:" + (ip.hashCode() & 0x7fffffff)
                                + " 1 udp " + priority + " " + ip + " " + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag));
                    } catch (SocketException e) {
                        Logging.w(TAG, "No candidate on " + address + ": " + e);
                    }
                }
            }
            localCandidates.addAll(gathered);
        }
        if (gathered.isEmpty()) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (IceCandidate candidate : gathered) observer.onIceCandidate(candidate);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private boolean hasLocalCandidate(int mLineIndex) {
        for (IceCandidate candidate : localCandidates) {
            if (candidate.sdpMLineIndex == mLineIndex) return true;
        }
        return false;
    }

    /** The up, non-loopback IPv4 addresses, or the loopback address when there are none. */
    private static List<InetAddress> hostAddresses() {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) addresses.add(address);
                }
            }
        } catch (SocketException e) {
            Logging.w(TAG, "Listing network interfaces: " + e);
        }
        if (addresses.isEmpty()) addresses.add(InetAddress.getLoopbackAddress());
        return addresses;
    }

    /** NEW -> CHECKING -> CONNECTED once the offer/answer is complete and both sides have candidates. */
    private void connectIfReady() {
        synchronized (this) {
            if (iceConnectionState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                    || localDescription == null || remoteDescription == null
                    || localCandidates.isEmpty() || remoteCandidates.isEmpty()) {
                return;
            }
            iceConnectionState = IceConnectionState.CHECKING;
        }
        // No connectivity check runs: CONNECTED follows CHECKING at once, whatever address the
        // remote candidate names, whereas the library sends STUN checks and can end in FAILED.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        synchronized (this) {
            if (iceConnectionState != IceConnectionState.CHECKING) return;
            iceConnectionState = IceConnectionState.CONNECTED;
            connectedAt = System.currentTimeMillis();
            for (MediaStream stream : localStreams) {
                for (VideoTrack track : stream.videoTracks) framesAtConnect.put(track, track.framesSent);
            }
        }
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /**
     * An "ssrc" report per local track in the descriptions (video packets are the frames sent since
     * connecting, audio packets one per 20 ms connected) and the active candidate pair.
     */
    private StatsReport[] stats(MediaStreamTrack only) {
        long now = System.currentTimeMillis();
        boolean connected = iceConnectionState == IceConnectionState.CONNECTED;
        List<StatsReport> reports = new ArrayList<StatsReport>();
        for (String kind : new String[] {"audio", "video"}) {
            for (MediaStreamTrack track : localTracks(kind).keySet()) {
                Long ssrc = ssrcs.get(track);
                if (ssrc == null || (only != null && only != track)) continue;
                List<StatsReport.Value> values = new ArrayList<StatsReport.Value>();
                values.add(new StatsReport.Value("ssrc", String.valueOf(ssrc)));
                values.add(new StatsReport.Value("googTrackId", track.id));
                values.add(new StatsReport.Value("mediaType", kind));
                long packets;
                if (track instanceof VideoTrack) {
                    VideoTrack video = (VideoTrack) track;
                    Long atConnect = framesAtConnect.get(video);
                    packets = connected ? video.framesSent - (atConnect != null ? atConnect : 0) : 0;
                    CameraCapturer capturer = video.source != null && video.source.capturer instanceof CameraCapturer
                            ? (CameraCapturer) video.source.capturer : null;
                    boolean live = capturer != null && capturer.isCapturing() && video.enabled();
                    values.add(new StatsReport.Value("googFrameWidthSent", String.valueOf(video.frameWidth)));
                    values.add(new StatsReport.Value("googFrameHeightSent", String.valueOf(video.frameHeight)));
                    values.add(new StatsReport.Value("googFrameRateSent", String.valueOf(live ? capturer.framerate : 0)));
                } else {
                    packets = connected ? (now - connectedAt) / 20 : 0;
                    // No microphone here: the input is silence.
                    values.add(new StatsReport.Value("audioInputLevel", "0"));
                }
                values.add(new StatsReport.Value("packetsSent", String.valueOf(packets)));
                values.add(new StatsReport.Value("packetsLost", "0"));
                values.add(new StatsReport.Value("googRtt", "0"));
                reports.add(new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now, values.toArray(new StatsReport.Value[0])));
            }
        }
        if (only == null && !localCandidates.isEmpty() && !remoteCandidates.isEmpty()) {
            String[] local = localCandidates.get(0).sdp.split(" ");
            String[] remote = remoteCandidates.get(0).sdp.replaceFirst("^a=", "").split(" ");
            reports.add(new StatsReport("Conn-" + localCandidates.get(0).sdpMid + "-1-0", "googCandidatePair", now,
                    new StatsReport.Value[] {
                            new StatsReport.Value("googActiveConnection", String.valueOf(connected)),
                            new StatsReport.Value("googLocalAddress", local[4] + ":" + local[5]),
                            new StatsReport.Value("googRemoteAddress", remote[4] + ":" + remote[5]),
                            new StatsReport.Value("googLocalCandidateType", local[7]),
                            new StatsReport.Value("googRemoteCandidateType", remote[7]),
                            new StatsReport.Value("googTransportType", local[2]),
                            new StatsReport.Value("googRtt", "0")}));
        }
        return reports.toArray(new StatsReport[0]);
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(chars.charAt(random.nextInt(chars.length())));
        return token.toString();
    }
}
