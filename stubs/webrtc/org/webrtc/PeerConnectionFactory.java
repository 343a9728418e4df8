// Stand-in for the WebRTC Android library's factory (a native media library that can't run here):
// makes the stand-in connections, streams, sources and tracks, and runs one signaling thread on
// which every connection's callbacks are made.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";
    private static volatile InitializationOptions initialized;

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableVideoHwAcceleration;
        final boolean enableInternalTracer;

        private InitializationOptions(Builder builder) {
            applicationContext = builder.applicationContext;
            enableVideoHwAcceleration = builder.enableVideoHwAcceleration;
            enableInternalTracer = builder.enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableVideoHwAcceleration = true;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                enableVideoHwAcceleration = enable;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {}

    private final ExecutorService signaling = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "signaling_thread");
            thread.setDaemon(true);
            return thread;
        }
    });
    private EglBase.Context localEglContext;
    private EglBase.Context remoteEglContext;

    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) throw new IllegalArgumentException("No application context");
        initialized = options;
        Logging.d(TAG, "initialize: video hw acceleration " + options.enableVideoHwAcceleration
                + ", internal tracer " + options.enableInternalTracer);
    }

    /**
     * The options argument is ignored in this stub, unlike the library, which passes it to its
     * native factory; only the check that initialize ran first is kept.
     */
    public PeerConnectionFactory(Options options) {
        if (initialized == null) {
            throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory");
        }
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        this.localEglContext = localEglContext;
        this.remoteEglContext = remoteEglContext;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
            PeerConnection.Observer observer) {
        return new PeerConnection(this, iceServers, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source argument is ignored in this stub, unlike the library, which builds the audio
        // track on that source's native object.
        return new AudioTrack(id);
    }

    /** Tasks still queued run; later ones are dropped. */
    public void dispose() {
        // Only the signaling executor stops here, unlike the library, whose dispose also frees its
        // native factory.
        signaling.shutdown();
    }

    /** Runs the task on the signaling thread, in order; dropped once the factory is disposed. */
    void post(Runnable task) {
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException e) {
            Logging.w(TAG, "Factory disposed, task dropped");
        }
    }
}
