/*
 * Wraps one WebRTC peer connection per endpoint: it sets up local camera and microphone tracks,
 * runs the offer/answer exchange and forwards ICE and remote-stream events to a
 * PeerConnectionEvents listener. All instances share one static executor, one factory, one EGL
 * context and a live-connection counter. Nearly every public call only posts a task to that
 * executor. The expected order is createPeerConnectionFactory, then createPeerConnection, then
 * createOffer or createAnswer, setRemoteDescription and addRemoteIceCandidate, and finally close.
 * The inner SDP observer decides when to send the local description and when to flush buffered
 * remote candidates. The PC observer turns connection-state changes into listener calls and error
 * reports.
 */
package com.velrebex.core.video;

import android.content.Context;
import android.util.Log;

import com.velrebex.core.util.Logger;
import com.velrebex.core.util.LooperExecutor;
import com.velrebex.core.util.Util;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Instance fields hold per-connection state. The static fields (executor, factory, rootEglBase,
 * pcCount) are shared by every instance, so creating or closing one connection can affect the
 * others.
 */
public class PeerConnectionClient {

    private static final String TAG = "[RTC]";
    /**
     * Ids given to the local audio and video tracks when createAudioTrack and createVideoTrack
     * build them.
     */
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";

    /**
     * FAILED is reported only when ICE connectivity fails. SDP, stream-shape and data-channel
     * problems are all reported as OTHER.
     */
    public enum PeerConnectionErrorType { FAILED, OTHER };

    /**
     * These limits seed videoWidth, videoHeight and videoFps, which are passed to every
     * startCapture call.
     */
    public static final int MAX_VIDEO_WIDTH = 720;
    public static final int MAX_VIDEO_HEIGHT = 720;
    public static final int MAX_VIDEO_FPS = 24;

    /**
     * Set by createPeerConnectionFactory. Every callback and error path calls it without a null
     * check, so the factory call must come before any other work.
     */
    private PeerConnectionEvents events;

    public interface PeerConnectionEvents {
        /**
         * Callback fired once local SDP is created and set.
         */
        void onLocalDescription(final SessionDescription sdp);
        /**
         * Callback fired once local Ice candidate is generated.
         */
        void onIceCandidate(final IceCandidate candidate);
        /**
         * Callback fired once connection is established (IceConnectionState is
         * CONNECTED).
         */
        void onIceConnected();
        /**
         * Callback fired once connection is closed (IceConnectionState is
         * DISCONNECTED).
         */
        void onIceDisconnected();
        /**
         * Callback fired once peer connection is closed.
         */
        void onPeerConnectionClosed();

        /**
         * Reached only through reportError, which passes on the first error and then latches
         * isError until the factory is initialised again.
         */
        void onPeerConnectionError(String reason, PeerConnectionErrorType errorType);

        /**
         * Fired only when the remote stream carries exactly one video track and a remote renderer
         * is already set.
         */
        void onAddStream(boolean isScreenShare);

        void onRemoveStream(boolean isScreenShare);

        /**
         * cameraStopped reflects whether the local video track is disabled, not whether capture
         * stopped. The error is null on success and holds the switch failure message otherwise.
         */
        void onCameraStateChanged(boolean cameraStopped, boolean useFrontFacingCamera, String error);
    }

    /**
     * Static, so one task queue serves all connections. createPeerConnectionFactory calls
     * requestStart before posting its first task, and stopExecutor stops it for everyone.
     */
    private static final LooperExecutor executor = new LooperExecutor();

    /**
     * Built once by whichever instance runs factory creation first, reused by later instances, and
     * disposed by closeInternal when pcCount reaches zero.
     */
    private static PeerConnectionFactory factory = null;
    /**
     * Non-null from createPeerConnectionInternal until closeInternal. Most executor tasks check it
     * first and quietly do nothing when it is null.
     */
    private PeerConnection pc = null;

    private Context mContext;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoCapturer videoCapturer;
    /**
     * Guards stopVideoSource and startVideoSource so that capture is only stopped while running
     * and only restarted while stopped.
     */
    private boolean videoCapturerStopped = false;
    private AudioTrack localAudioTrack;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Applied to the local track when it is created, to the remote track in onAddStream, and to
     * both by setVideoEnabled.
     */
    private boolean renderVideo = true;
    private AppRTCClient.SignalingParameters signalingParameters;
    private MediaConstraints sdpMediaConstraints;
    private PCObserver pcObserver;
    private SDPObserver sdpObserver;
    /**
     * Start bitrate in kbps. Any value above zero makes setRemoteDescription insert a
     * start-bitrate line into the remote SDP.
     */
    private int startBitrate;
    /**
     * Tracks only whether stopCamera disabled the local video track. The capturer itself keeps
     * running.
     */
    private boolean cameraStopped = false;
    private String removedTrackId = null;
    /**
     * Latched to true by the first reportError task. It blocks offers, answers, candidates and SDP
     * handling, and only createPeerConnectionFactoryInternal clears it.
     */
    private boolean isError = false;
    /**
     * Seeded from the signaling parameters and overwritten by createOffer or createAnswer.
     * onSetSuccess uses it to decide whether the description just applied was local or remote.
     */
    private boolean isInitiator;

    private static EglBase rootEglBase;
    /**
     * Number of peer connections created and not yet closed, summed over all instances. It decides
     * when the shared factory is disposed.
     */
    private static int pcCount = 0;

    /**
     * While non-null, the remote description has not been applied yet and incoming candidates are
     * buffered here. After drainCandidates sets it to null, candidates go straight to the
     * connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;

    private boolean useFrontFacingCamera = true;
    /**
     * Set on the first successful SDP creation. A second creation while this is set is reported as
     * an error. isCreated, hasRemoteVideo and hasRemoteAudio also read it.
     */
    private SessionDescription localSdp;
    private MediaStream mediaStream = null;
    /**
     * Set from outside. getStats refuses to query while this is false.
     */
    private boolean isCurrentlyUsed;
    private VideoSource videoSource;
    private AudioSource audioSource;
    public int endpointId = 0;
    private int videoWidth = MAX_VIDEO_WIDTH;
    private int videoHeight = MAX_VIDEO_HEIGHT;
    private int videoFps = MAX_VIDEO_FPS;
    /**
     * The wrapper attached to the remote track is kept so the same object can later be passed to
     * removeRenderer.
     */
    private VideoRenderer videoRendererRemote;
    public boolean isScreenShare = false;

    /**
     * Only prepares the observers and the shared EGL context. The factory and the connection are
     * created later, on the executor.
     */
    public PeerConnectionClient(int endpointId, boolean isScreenShare) {
        this.endpointId = endpointId;
        this.isScreenShare = isScreenShare;
        pcObserver = new PCObserver();
        sdpObserver = new SDPObserver();
        localSdp = null;
        queuedRemoteCandidates = null;
        mediaStream = null;
        // Making sure the shared EGL context exists here lets getRenderContext return a context
        // before any factory has been created.
        createRootEglBase();
    }

    /**
     * Lazily creates the EGL context shared by all instances. Synchronization on the class keeps
     * concurrent callers from creating two contexts.
     */
    public static synchronized EglBase createRootEglBase() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase;
    }

    /**
     * Releases and forgets the shared context, so the next createRootEglBase call makes a new one.
     */
    public static synchronized void releaseRootEglBase() {
        if (rootEglBase != null){
            rootEglBase.release();
            rootEglBase = null;
        }
    }

    /**
     * Stores the context and listener on the caller's thread and resets the render flags, then
     * builds the shared factory on the executor. The build is skipped if another instance already
     * made the factory, so the hardware-acceleration flag from the first caller wins.
     */
    public void createPeerConnectionFactory(
        final Context context,
        final boolean vp8HwAcceleration,
        final PeerConnectionEvents events)
    {
        mContext = context;
        this.events = events;
        executor.requestStart();
        renderVideo = true;
        remoteVideoTrack = null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (factory != null){
                    Logger.d(TAG + " createPeerConnectionFactory - already created");
                }
                else {
                    createPeerConnectionFactoryInternal(context, vp8HwAcceleration);
                }
            }
        });
    }

    /**
     * Records the renderers, signaling parameters, bitrate and camera choice on the caller's
     * thread, then builds the connection on the executor. The build silently does nothing if the
     * factory task has not produced a factory.
     */
    public void createPeerConnection(
            final VideoRenderer.Callbacks localRender,
            final VideoRenderer.Callbacks remoteRender,
            final AppRTCClient.SignalingParameters signalingParameters,
            final int startBitrate,
            final boolean useFrontFacingCamera)
    {
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        this.signalingParameters = signalingParameters;
        this.startBitrate = startBitrate;
        this.useFrontFacingCamera = useFrontFacingCamera;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionInternal();
            }
        });
    }

    /**
     * The stack trace is logged so it shows who asked for the close. The actual teardown runs
     * later on the executor and notifies the listener.
     */
    public void close() {
        Logger.d(TAG + " PCC close: %s", Util.toString(Thread.currentThread().getStackTrace()));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal(true);
            }
        });
    }

    /**
     * The executor is static, so this stops task processing for every instance, not just this one.
     */
    public void stopExecutor(){
        executor.requestStop();
    }

    /**
     * Initialises WebRTC globally and creates the factory. The shared EGL context is given as both
     * encoder and decoder context, so hardware codecs can work with the same GL context the
     * renderers use.
     */
    private void createPeerConnectionFactoryInternal(Context context, boolean vp8HwAcceleration) {
        Logger.d(TAG + " createPeerConnectionFactoryInternal");
        isError = false;
        createRootEglBase();
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                        .builder(context)
                        .setEnableVideoHwAcceleration(vp8HwAcceleration)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions()
        );
        factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        factory.setVideoHwAccelerationOptions(rootEglBase.getEglBaseContext(),
                rootEglBase.getEglBaseContext());
        Logger.d(TAG + " Peer connection factory created.");
    }

    private void createPeerConnectionInternal() {
        // A missing factory or a latched error leaves pc null, so later executor tasks that check
        // pc become no-ops.
        if (factory == null || isError) {
            Logger.e(TAG + " Peer connection factory is not created.");
            return;
        }
        // Building a second connection on the same instance is refused, because the existing pc or
        // local SDP marks it as created.
        if (isCreated()){
            Logger.e(TAG + " createPeerConnectionInternal peer connection WAS ALREADY created.");
            return;
        }
        Logger.d(TAG + " Create peer connection. FrontFacingCamera: %s", useFrontFacingCamera);
        isInitiator = signalingParameters.initiator;
        // A fresh list turns on candidate buffering until the remote description has been applied.
        queuedRemoteCandidates = new LinkedList<IceCandidate>();

        sdpMediaConstraints = new MediaConstraints();
        // A screen-share connection only offers to receive video. A normal one always receives
        // audio and receives video unless the call is audio-only.
        if (isScreenShare){
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", signalingParameters.audioOnly ? "false" : "true"));
        }

        MediaConstraints pcConstraints = signalingParameters.pcConstraints;
        // This option is added to the signaling parameters' own constraints object, which is then
        // used to create the connection.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));

        pc = factory.createPeerConnection(
            signalingParameters.iceServers, pcConstraints, pcObserver);
        // Counted as soon as the connection is created, so closeInternal can decrement it
        // symmetrically.
        pcCount++;

        Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_CRITICAL));
        Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);

        // With no preset stream, a new one is built. Screen-share connections get no local tracks.
        // Otherwise, tracks handed in through setVideoTrack or setAudioTrack are reused, and
        // missing ones are created only when matching constraints exist.
        if (mediaStream == null) {
            mediaStream = factory.createLocalMediaStream("ARDAMS");
            if (!isScreenShare) {
                if (localVideoTrack == null) {
                    if (signalingParameters.videoConstraints != null) {
                        // Creating the capturer may yield null when no camera matches the facing
                        // preference. createVideoTrack then returns null and the stream stays
                        // without video.
                        videoCapturer = createVideoCapturer();
                        localVideoTrack = createVideoTrack(videoCapturer);
                        if (localVideoTrack != null) {
                            mediaStream.addTrack(localVideoTrack);
                        }
                    }
                } else {
                    mediaStream.addTrack(localVideoTrack);
                    Logger.d("PantIce", "ADD TRACK VIDEO");
                }
                if (localAudioTrack == null) {
                    if (signalingParameters.audioConstraints != null) {
                        localAudioTrack = createAudioTrack();
                        if (localAudioTrack != null) {
                            mediaStream.addTrack(localAudioTrack);
                        }
                    }
                } else {
                    Logger.d("PantIce", "ADD TRACK AUDIO");
                    mediaStream.addTrack(localAudioTrack);
                }
            }
        }
        else {
            // A stream supplied through setMediaStream is reused. A missing video track is
            // created, reusing any capturer already set.
            if (localVideoTrack == null && signalingParameters.videoConstraints != null){
                if (videoCapturer == null){
                    videoCapturer = createVideoCapturer();
                }
                localVideoTrack = createVideoTrack(videoCapturer);
                if (localVideoTrack != null) {
                    mediaStream.addTrack(localVideoTrack);
                }
            }
            else if ((signalingParameters.audioOnly || signalingParameters.videoConstraints == null) && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0){
                while (mediaStream.videoTracks.size() > 0){
                    mediaStream.removeTrack(mediaStream.videoTracks.pop());
                }
            }
        }

        // The connection gets the stream before any offer or answer is made, so the local tracks
        // are part of the SDP.
        pc.addStream(mediaStream);
        Logger.d(TAG + " Peer connection created.");
    }

    /**
     * sendEvent controls whether the listener hears onPeerConnectionClosed. A second call finds pc
     * null and only logs.
     */
    private void closeInternal(boolean sendEvent) {
        Logger.logD(TAG + " Closing peer connection: close factory: " + (mediaStream != null) + " ; factory: " + (factory != null) + "; pc count: " + pcCount);
        // Cleared first so isCreated turns false once pc is also gone.
        localSdp = null;
        if (pc != null){
            // Uses the same monitor as getStats, so a stats query cannot run on a connection while
            // it is being disposed.
            synchronized (this) {
                pc.dispose();
                pc = null;
            }
            Logger.d(TAG + " Closing peer connection.PC");
            signalingParameters = null;

            // The capturer is only stopped and disposed when this instance also owns a video
            // source. A capturer set without a source survives the close.
            if (videoSource != null) {
                if (videoCapturer != null) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.logE(TAG + " Closing peer connection: " + Log.getStackTraceString(e));
                    }
                    videoCapturer.dispose();
                    videoCapturerStopped = true;
                    videoCapturer = null;
                }
                Logger.d(TAG + " Closing peer connection.VideoCapturer");
                videoSource.dispose();
                Logger.d(TAG + " VideoSource disposed.");
                videoSource = null;
            }

            // The audio source and the stream's first audio track are disposed only when the
            // stream actually carries audio.
            if (mediaStream != null && mediaStream.audioTracks != null && mediaStream.audioTracks.size() > 0){
                Log.d(TAG, "Closing audio source.");
                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }
                AudioTrack audioTrack = mediaStream.audioTracks.get(0);
                if (audioTrack != null)
                    audioTrack.dispose();
                Logger.d(TAG + " AudioTrack disposed.");
            }

            Logger.d(TAG + " Closing peer connection.3");
            // Example: with two open connections the count goes 2→1 and the factory stays. When
            // the second one closes, it goes 1→0 and the factory is disposed, provided this
            // instance still holds a media stream.
            pcCount--;
            if (pcCount <= 0) {
                if (mediaStream != null && factory != null) {
                    // Resets a count that may have gone negative back to zero, so the next
                    // connection starts counting from a clean state.
                    pcCount = 0;
                    factory.dispose();
                    factory = null;
                    Logger.d(TAG + " PeerConnectionFactory disposed.");
                }
            }
            Logger.d(TAG + " Closing peer connection done.");
            if (sendEvent)
                events.onPeerConnectionClosed();
        }
        else {
            Logger.d(TAG + " Closing peer connection. ALREADY closed!");
        }
    }

    /**
     * Null after releaseRootEglBase. Renderers should be initialised with this context so they
     * share GL resources with the factory's hardware codecs.
     */
    public EglBase.Context getRenderContext() {
        return rootEglBase != null ? rootEglBase.getEglBaseContext() : null;
    }

    /**
     * Returns false without querying unless the connection exists, is marked in use and has no
     * error. When it returns true, the observer is called back by WebRTC later.
     */
    public boolean getStats(StatsObserver statsObserver){
        synchronized (this) {
            if (!isCreated() || !isCurrentlyUsed || isError || pc == null)
                return false;
            pc.getStats(statsObserver, null);
            return true;
        }
    }

    /**
     * Marking this side as the initiator makes onSetSuccess treat the next local set as the moment
     * to send the offer.
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc != null && !isError) {
                    Logger.d(TAG + " createOffer %s", sdpMediaConstraints);
                    isInitiator = true;
                    pc.createOffer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    /**
     * As the answerer, onSetSuccess sends the answer and flushes buffered candidates once the
     * local description is set.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc != null && !isError) {
                    Logger.d(TAG + " createAnswer %s", sdpMediaConstraints);
                    isInitiator = false;
                    pc.createAnswer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    /**
     * Candidates that arrive before the remote description is applied are buffered in the queue.
     * drainCandidates adds them later in arrival order.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc != null && !isError) {
                    Logger.d(TAG + " addRemoteIceCandidate %s", candidate);
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        pc.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    /**
     * The incoming SDP is copied into a new description, and the start-bitrate line is added when
     * startBitrate is positive. Success or failure comes back through the shared SDP observer.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc != null && !isError) {
                    Logger.d(TAG + " setRemoteDescription %s", sdp);
                    String sdpDescription = sdp.description;
                    if (startBitrate > 0) {
                        sdpDescription = setStartBitrate(sdpDescription, startBitrate);
                    }
                    SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
                    pc.setRemoteDescription(sdpObserver, sdpRemote);
                }
            }
        });
    }

    /**
     * Stops capture without disposing the capturer, so startVideoSource can resume it. An
     * interrupt during the stop still marks the capturer as stopped.
     */
    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && !videoCapturerStopped) {
                    Logger.d(TAG + " stopVideoSource");
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    videoCapturerStopped = true;
                }
            }
        });
    }

    /**
     * Resumes capture with the same width, height and frame rate used when the track was created.
     */
    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && videoCapturerStopped) {
                    Logger.d(TAG + " startVideoSource");
                    videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
                    videoCapturerStopped = false;
                }
            }
        });
    }

    /**
     * Logged at once on the caller's thread, but the listener is told only from the executor. Only
     * the first error reaches it until isError is reset.
     */
    private void reportError(final String errorMessage, final PeerConnectionErrorType errorType) {
        Logger.d(TAG + " Peer connection error: %s", errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    events.onPeerConnectionError(errorMessage, errorType);
                    isError = true;
                }
            }
        });
    }

    /**
     * Uses the Camera2 API when the device supports it and falls back to Camera1 otherwise. The
     * result can be null.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        if (useCamera2()) {
            Logger.logD(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(mContext));
        } else {
            Logger.logD(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        if (videoCapturer == null) {
            videoCapturer = null;
        }
        return videoCapturer;
    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(mContext);
    }

    /**
     * Returns the first device that matches the facing preference and yields a capturer. Example:
     * a device with only a back camera and useFrontFacingCamera true gets null, so no local video
     * track is made.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        Logger.logD(TAG, "Looking for cameras.");
        for (String deviceName : deviceNames) {
            CameraVideoCapturer videoCapturer = null;
            if (useFrontFacingCamera) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Logger.logD(TAG,
                            "Creating front facing camera capturer.");
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            } else {
                if (!enumerator.isFrontFacing(deviceName)) {
                    Logger.logD(TAG,
                            "Creating other camera capturer.");
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Side effects: the videoSource and localVideoTrack fields are overwritten and capture starts
     * right away. The track's enabled state follows renderVideo, and the local renderer is
     * attached when one is set.
     */
    private VideoTrack createVideoTrack(VideoCapturer capturer) {
        if (capturer == null) {
            return null;
        }
        videoSource = factory.createVideoSource(capturer);
        capturer.startCapture(videoWidth, videoHeight, videoFps);

        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(renderVideo);
        if (localRender != null)
            localVideoTrack.addRenderer(new VideoRenderer(localRender));
        return localVideoTrack;
    }

    /**
     * Also stores the new audio source in audioSource, so closeInternal can dispose it.
     */
    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(signalingParameters.audioConstraints);
        return factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
    }

    /**
     * Splits the SDP on CRLF and finds the first VP8 rtpmap line. Example: after "a=rtpmap:96
     * VP8/90000" with 300 kbps, it inserts "a=fmtp:96 x-google-start-bitrate=300". The rebuilt
     * text ends every line, including the last, with CRLF. Without a VP8 line, the SDP is returned
     * unchanged.
     */
    private static String setStartBitrate(String sdpDescription, int bitrateKbps) {
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        String vp8RtpMap = null;
        Pattern vp8Pattern = Pattern.compile("^a=rtpmap:(\\d+) VP8/90000[\r]?$");
        for (int i = 0; i < lines.length; ++i) {
            Matcher vp8Matcher = vp8Pattern.matcher(lines[i]);
            if (vp8Matcher.matches()) {
                vp8RtpMap = vp8Matcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (vp8RtpMap == null) {
            Logger.logE(TAG, "No rtpmap for VP8 codec");
        } else {
            Logger.logD(TAG, "Found rtpmap " + vp8RtpMap + " at "
                    + lines[rtpmapLineIndex]);
            StringBuilder newSdpDescription = new StringBuilder();
            for (int i = 0; i < lines.length; ++i) {
                newSdpDescription.append(lines[i]).append("\r\n");
                if (i == rtpmapLineIndex) {
                    String bitrateSet = "a=fmtp:" + vp8RtpMap + " x-google-start-bitrate="
                            + bitrateKbps;
                    Logger.logD(TAG, "Add remote SDP line: " + bitrateSet);
                    newSdpDescription.append(bitrateSet).append("\r\n");
                }
            }
            sdpDescription = newSdpDescription.toString();
        }
        return sdpDescription;
    }

    public PeerConnectionEvents getEvents() {
        return events;
    }

    /**
     * Setting the queue to null afterwards makes addRemoteIceCandidate hand later candidates
     * straight to the connection.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            Logger.logD(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                pc.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Stores the flag even when no tracks exist yet, so tracks created later pick it up.
     */
    public void setVideoEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                renderVideo = enable;
                if (localVideoTrack != null) {
                    localVideoTrack.setEnabled(renderVideo);
                }
                if (remoteVideoTrack != null) {
                    remoteVideoTrack.setEnabled(renderVideo);
                }
            }
        });
    }

    /**
     * A null capturer also fails the instanceof test, so the listener hears the unchanged camera
     * state and no switch is tried.
     */
    private void switchCameraInternal(CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        if (!(videoCapturer instanceof CameraVideoCapturer)) {
            Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
            events.onCameraStateChanged(cameraStopped, useFrontFacingCamera, null);
            return;
        }

        if (isError || videoCapturer == null){
            Log.e(TAG, "Failed to switch camera. Video: 1. Error : " + isError);
            return;
        }
        Log.d(TAG, "Switch camera");

        CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
        cameraVideoCapturer.switchCamera(cameraSwitchHandler);
    }

    /**
     * On success the stored facing flag is flipped rather than set from isFrontCamera.
     * cameraStopped is cleared as soon as the switch is requested, before its asynchronous result
     * arrives.
     */
    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc == null || isError)
                    return;
                switchCameraInternal(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        useFrontFacingCamera = !useFrontFacingCamera;
                        System.out.println("!!![rtc-1] onCameraSwitchDone: " + isFrontCamera);
                        events.onCameraStateChanged(false, useFrontFacingCamera, null);
                    }
                    @Override
                    public void onCameraSwitchError(String s) {
                        System.out.println("!!![rtc-1] onCameraSwitchError: " + s);
                        events.onCameraStateChanged(false, useFrontFacingCamera, s);
                    }
                });
                if (cameraStopped)
                    cameraStopped = false;
            }
        });
    }

    /**
     * Only disables the local track, so the remote side stops getting frames while the camera
     * keeps capturing. Repeated calls are ignored until the camera is started again.
     */
    public void stopCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc != null && !cameraStopped) {
                    Logger.d(TAG + " stopCamera");
                    if (localVideoTrack != null) {
                        localVideoTrack.setEnabled(false);
                    }
                    cameraStopped = true;
                    events.onCameraStateChanged(true, useFrontFacingCamera, null);
                }
            }
        });
    }

    /**
     * Unlike stopCamera, this always re-enables the track and notifies the listener, even if the
     * camera was not stopped.
     */
    public void startCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc != null) {
                    Logger.d(TAG + " startCamera");
                    if (localVideoTrack != null) {
                        localVideoTrack.setEnabled(true);
                    }
                    cameraStopped = false;
                    events.onCameraStateChanged(false, useFrontFacingCamera, null);
                }
            }
        });
    }

    /**
     * Mutes or unmutes only the local audio track. Nothing happens before the connection exists.
     */
    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc != null) {
                    Logger.d(TAG + " audioEnable: %b", enable);
                    if (localAudioTrack != null)
                        localAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    public boolean isUseFrontFacingCamera() {
        return useFrontFacingCamera;
    }

    public void setCurrentlyUsed(boolean currentlyUsed) {
        isCurrentlyUsed = currentlyUsed;
    }

    public boolean isCurrentlyUsed() {
        return isCurrentlyUsed;
    }

    public VideoTrack getVideoTrack() {
        return localVideoTrack;
    }

    /**
     * A track set here is added to the stream by createPeerConnectionInternal instead of building
     * a new one. Passing null also drops the video source reference.
     */
    public void setVideoTrack(VideoTrack videoTrack) {
        if (videoTrack == null)
            videoSource = null;
        localVideoTrack = videoTrack;
    }

    public AudioTrack getAudioTrack() {
        return localAudioTrack;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.localAudioTrack = audioTrack;
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public void setMediaStream(MediaStream mStream) {
        mediaStream = mStream;
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    /**
     * Detaches the stream from the connection and drops references without disposing anything.
     * With clearVideoSource, the video source and track references are dropped. Otherwise the
     * track is only removed from the stream and kept. Nothing happens when pc is null.
     */
    public void clearMediaStream(boolean clearVideoSource) {
        if (pc != null){
            pc.removeStream(mediaStream);
            if (clearVideoSource) {
                videoSource = null;
                localVideoTrack = null;
            }
            else if (localVideoTrack != null && mediaStream != null){
                mediaStream.removeTrack(localVideoTrack);
            }
            mediaStream = null;
            audioSource = null;
            localAudioTrack = null;
        }
    }

    /**
     * Stays false until a local description exists. After that, it checks whether any receiver
     * carries a track whose kind is video.
     */
    public boolean hasRemoteVideo(){
        if (pc == null || localSdp == null)
            return false;
        if (pc == null)
            return false;
        if (pc.getReceivers().size() > 0){
            Iterator<RtpReceiver> items = pc.getReceivers().iterator();
            RtpReceiver rtp;
            while (items.hasNext()){
                rtp = items.next();
                if (rtp.track().kind().equalsIgnoreCase("video")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Either a live connection or a created local description counts, which is what blocks a
     * second createPeerConnectionInternal.
     */
    public boolean isCreated(){
        return pc != null || localSdp != null;
    }

    /**
     * Same receiver scan as hasRemoteVideo, but matching audio tracks.
     */
    public boolean hasRemoteAudio(){
        if (pc == null || localSdp == null)
            return false;
        if (pc == null)
            return false;

        if (pc.getReceivers().size() > 0){
            Iterator<RtpReceiver> items = pc.getReceivers().iterator();
            RtpReceiver rtp;
            while (items.hasNext()){
                rtp = items.next();
                if (rtp.track().kind().equalsIgnoreCase("audio")){
                    return true;
                }
            }
        }
        return false;
    }

    public VideoRenderer.Callbacks getLocalRender() {
        return localRender;
    }

    public VideoRenderer.Callbacks getRemoteRender() {
        return remoteRender;
    }

    /**
     * Attaches the given renderer to the remote video track, or detaches and
     * disables the track when the renderer is null.
     */
    private void setRemoteRender(VideoRenderer.Callbacks videoRenderer){
        Logger.d(TAG + " setRemoteRender - isScreenShare = %s", isScreenShare ? "true" : "false");
        remoteRender = videoRenderer;
        if (videoRenderer == null){
            if (remoteVideoTrack != null){
                remoteVideoTrack.setEnabled(false);
                if (videoRendererRemote != null)
                    remoteVideoTrack.removeRenderer(videoRendererRemote);
            }
        }
        else {
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(true);
                // A new wrapper is made on each attach and stored, so the matching removeRenderer
                // call can find it.
                videoRendererRemote = new VideoRenderer(videoRenderer);
                remoteVideoTrack.addRenderer(videoRendererRemote);
            }
        }
    }

    /**
     * Like restoreRemoteRender, this runs on the executor rather than on the caller's thread.
     */
    public void removeRemoteRender() {
        Logger.d(TAG + " removeRemoteRender - isScreenShare = %s", isScreenShare ? "true" : "false");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // remoteRender is kept here, so restoreRemoteRender can reattach the same renderer
                // later.
                if (pc != null && remoteVideoTrack != null){
                    remoteVideoTrack.setEnabled(false);
                    if (videoRendererRemote != null)
                        remoteVideoTrack.removeRenderer(videoRendererRemote);
                }
            }
        });
    }

    /**
     * Reattaches the remembered renderer. If none is remembered, setRemoteRender instead disables
     * the remote track and detaches the old wrapper.
     */
    public void restoreRemoteRender() {
        Logger.d(TAG + " restoreRemoteRender - isScreenShare = %s", isScreenShare ? "true" : "false");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (pc == null || mediaStream == null)
                    return;
                setRemoteRender(remoteRender);
            }
        });
    }

    public boolean isCameraStopped(){
        return cameraStopped;
    }

    // Implementation detail: observe ICE & stream changes and react accordingly.

    private class PCObserver implements PeerConnection.Observer {
        /**
         * WebRTC calls these methods on its own threads. Handlers that touch state or the listener
         * post their work to the executor.
         */
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG + " onIceCandidate: %s", candidate);
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {}

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Logger.d(TAG + " onSignalingChange: %s", newState);
        }

        /**
         * Only CONNECTED, DISCONNECTED and FAILED lead to action. FAILED becomes a FAILED error,
         * and other states are just logged.
         */
        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG + " onIceConnectionChange: %s", newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed. " + endpointId, PeerConnectionErrorType.FAILED);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Logger.d(TAG + " onIceConnectionReceivingChange: %b ", receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Logger.d(TAG + " onIceGatheringChange: %s", newState);
        }

        /**
         * A remote stream with more than one audio or video track is rejected as an error. Only
         * the video track is wired up, and the listener is told only when a remote renderer
         * exists.
         */
        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG + " onAddStream: %s", stream);
                    if (pc == null || isError)
                        return;

                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        reportError("Weird-looking stream: " + stream, PeerConnectionErrorType.OTHER);
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        if (remoteRender != null) {
                            remoteVideoTrack.setEnabled(renderVideo);
                            videoRendererRemote = new VideoRenderer(remoteRender);
                            remoteVideoTrack.addRenderer(videoRendererRemote);
                            events.onAddStream(isScreenShare);
                        }
                    }
                }
            });
        }

        /**
         * The remote track reference is cleared and the stream's first video track disposed before
         * the listener is told.
         */
        @Override
        public void onRemoveStream(final MediaStream stream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG + " onRemoveStream: %s", stream);
                    if (pc == null || isError)
                        return;

                    remoteVideoTrack = null;
                    if (stream.videoTracks.size() > 0)
                        stream.videoTracks.get(0).dispose();
                    events.onRemoveStream(isScreenShare);
                }
            });
        }

        /**
         * Any incoming data channel is treated as an error, and the error latch then blocks
         * further work on this instance.
         */
        @Override
        public void onDataChannel(final DataChannel dc) {
            reportError("AppRTC doesn't use data channels, but got: " + dc.label()
                    + " anyway!", PeerConnectionErrorType.OTHER);
        }

        @Override
        public void onRenegotiationNeeded() {
            Logger.d(TAG + " onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {}
    }

    // Implementation detail: handle offer creation/signaling and answer setting,
    // as well as adding remote ICE candidates once the answer SDP is set.
    private class SDPObserver implements SdpObserver {
        /**
         * Runs on the WebRTC callback thread. localSdp is set here before the setLocalDescription
         * task is posted, so a second creation is caught immediately.
         */
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            if (localSdp != null) {
                reportError("Multiple SDP create.", PeerConnectionErrorType.OTHER);
                return;
            }
            Logger.d(TAG + " onCreateSuccess: %s", origSdp);
            final SessionDescription sdp = new SessionDescription(
                    origSdp.type, origSdp.description);
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (pc != null && !isError) {
                        Logger.d(TAG + " Set local SDP from: %s", sdp.type);
                        pc.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        /**
         * Works out which description was just applied from whether the other one is already
         * present. Initiator: local set with no remote means send the offer, and a later remote
         * set means flush candidates. Answerer: remote set first does nothing, and the later local
         * set sends the answer and flushes.
         */
        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (pc == null || isError)
                        return;

                    // Only used in the log line at the end.
                    String sdpType = "";
                    if (isInitiator) {
                        // For offering peer connection we first create offer and set
                        // local SDP, then after receiving answer set remote SDP.
                        if (pc.getRemoteDescription() == null) {
                            // We've just set our local SDP so time to send it.
                            sdpType = "Local";
                            events.onLocalDescription(localSdp);
                        } else {
                            // We've just set remote description, so drain remote
                            // ICE candidates.
                            sdpType = "Remote";
                            drainCandidates();
                        }
                    } else {
                        // For answering peer connection we set remote SDP and then
                        // create answer and set local SDP.
                        if (pc.getLocalDescription() != null) {
                            // We've just set our local SDP so time to send it and
                            // drain remote ICE candidates.
                            sdpType = "Local";
                            events.onLocalDescription(localSdp);
                            drainCandidates();
                        } else {
                            // We've just set remote SDP - do nothing for now.
                            sdpType = "Remote";
                        }
                    }
                    Logger.d(TAG + " onSetSuccess: %s isInitiator: %b", sdpType, isInitiator);
                }
            });
        }

        /**
         * Both failure paths go through reportError, so only the first one reaches the listener.
         */
        @Override
        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error, PeerConnectionErrorType.OTHER);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error, PeerConnectionErrorType.OTHER);
        }
    }

    /**
     * Only logs creation and set outcomes. A set failure still goes through reportError and
     * latches isError.
     */
    private class SwitchCameraSdbObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            Logger.d(TAG + " onCreateSuccess: %s", origSdp);
        }

        @Override
        public void onSetSuccess() {
            Logger.d(TAG + " onSetSuccess: Camera switch SDP set successfully");
        }

        @Override
        public void onCreateFailure(final String error) {
            Logger.d(TAG + " onCreateFailure: %s", error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error while switching camera: " + error, PeerConnectionErrorType.OTHER);
        }
    }
}
