// Stand-in for the WebRTC Android library's camera capturer (the camera is a device part that
// can't run here): a capture thread hands frames of the requested size, at the requested rate, to
// the video source.
package org.webrtc;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    private static final String TAG = "CameraCapturer";
    private final CameraEnumerator enumerator;
    private volatile String deviceName;
    volatile VideoSource source;
    volatile int width;
    volatile int height;
    volatile int framerate;
    private Thread thread;
    private boolean switching;

    CameraCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (thread != null) {
            Logging.w(TAG, "startCapture: already capturing on " + deviceName);
            return;
        }
        this.width = width;
        this.height = height;
        this.framerate = Math.max(1, framerate);
        final Thread capture = new Thread("CameraCapturer " + deviceName) {
            @Override
            public void run() {
                capture(this);
            }
        };
        capture.setDaemon(true);
        thread = capture;
        capture.start();
        Logging.d(TAG, "startCapture " + deviceName + " " + width + "x" + height + "@" + framerate);
    }

    synchronized boolean isCapturing() {
        return thread != null;
    }

    private void capture(Thread self) {
        while (true) {
            VideoSource target;
            synchronized (this) {
                if (thread != self) return;
                target = source;
            }
            // No image is taken: the source is only told the requested size, about every 1000 /
            // framerate ms, where the WebRTC library delivers camera frames in a size and rate the
            // camera supports.
            if (target != null) target.onFrameCaptured(width, height);
            synchronized (this) {
                if (thread != self) return;
                try {
                    wait(1000 / framerate);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Thread capture;
        synchronized (this) {
            capture = thread;
            thread = null;
            notifyAll();
        }
        if (capture != null && capture != Thread.currentThread()) capture.join();
        Logging.d(TAG, "stopCapture " + deviceName);
    }

    /** Moves to the next camera the enumerator lists, on a thread of its own as a camera thread would. */
    @Override
    public void switchCamera(final CameraSwitchHandler handler) {
        new Thread("CameraSwitch") {
            @Override
            public void run() {
                String[] names = enumerator.getDeviceNames();
                String error = null;
                boolean front = false;
                synchronized (CameraCapturer.this) {
                    int index = Arrays.asList(names).indexOf(deviceName);
                    if (names.length < 2) {
                        error = "No camera to switch to.";
                    } else if (switching) {
                        error = "Camera switch already in progress.";
                    } else {
                        switching = true;
                        // Only the name changes and capture goes on as before; the library closes
                        // the camera session and opens one on the next camera.
                        deviceName = names[(index + 1) % names.length];
                    }
                }
                if (error == null) {
                    front = enumerator.isFrontFacing(deviceName);
                    synchronized (CameraCapturer.this) {
                        switching = false;
                    }
                }
                Logging.d(TAG, "switchCamera -> " + deviceName + (error != null ? " failed: " + error : ""));
                if (handler == null) return;
                if (error != null) {
                    handler.onCameraSwitchError(error);
                } else {
                    handler.onCameraSwitchDone(front);
                }
            }
        }.start();
    }

    @Override
    public void dispose() {
        synchronized (this) {
            thread = null;
            source = null;
            notifyAll();
        }
    }
}
