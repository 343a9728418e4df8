package com.velrebex.core.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.velrebex.core.util.CameraUtil;
import com.velrebex.core.util.Logger;
import com.velrebex.core.video.CallArguments;
import com.velrebex.core.video.R;

import java.util.List;

/**
 * Base of the ringing screen. Before answering, the callee sees the camera picked in cameraState
 * (front, back or none) in the layout's preview view, and the audio-route button knows about a
 * Bluetooth headset through the HEADSET profile proxy. The camera is released whenever the screen
 * pauses, so the call screen can take it.
 */
@SuppressWarnings("deprecation")
public abstract class BaseCameraFragment extends BaseFragment {

    /**
     * The preview is fitted to the camera's preview shape the next time it starts.
     */
    protected boolean toResize;
    /**
     * A CallArguments.STATE_CAMERA_* value: 0 none, 1 front, 2 back.
     */
    protected int cameraState = CallArguments.STATE_CAMERA_FRONT;
    /**
     * The audio-route button; the subclass looks it up.
     */
    protected ImageView mBLEButton;
    /**
     * The HEADSET profile proxy, or null while there is none.
     */
    protected BluetoothHeadset pairedBluetoothDevice;

    private TextureView mPreview;
    private Camera mCamera;
    private int mCameraId = -1;
    private int mDisplayOrientation;
    private boolean mPreviewing;

    private final TextureView.SurfaceTextureListener mSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            toResize = true;
            if (mCamera != null) {
                mCamera.stopPreview();
                mPreviewing = false;
                startPreview();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            releaseCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    interface HeadsetListener {
        /**
         * The proxy once the profile service is connected, null when it went away.
         */
        void onHeadset(BluetoothHeadset headset);
    }

    /**
     * Called after the Bluetooth headset state may have changed, on the main thread.
     */
    protected abstract void initSpeakerUi();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CameraUtil.findFrontFacingCamera() == -1) {
            cameraState = CallArguments.STATE_CAMERA_BACK;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initBleService();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPreview != null && mCamera == null) {
            chooseCamera(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
        releaseBleProfileProxy();
    }

    /**
     * Finds the preview view in the layout and opens the camera cameraState picks.
     */
    protected void initializeCamera() {
        mPreview = getView() != null ? (TextureView) getView().findViewById(R.id.incomingCameraPreview) : null;
        if (mPreview == null) {
            Logger.logW("No camera preview view in the layout");
            return;
        }
        mPreview.setSurfaceTextureListener(mSurfaceListener);
        chooseCamera(toResize);
    }

    /**
     * Opens the camera for cameraState and starts its preview as soon as the preview surface
     * exists; with resize the preview is fitted again. No camera (state 0, or none facing that
     * way) leaves the preview hidden.
     */
    protected void chooseCamera(boolean resize) {
        toResize |= resize;
        releaseCamera();
        mCameraId = cameraState == CallArguments.STATE_CAMERA_FRONT ? CameraUtil.findFrontFacingCamera()
                : cameraState == CallArguments.STATE_CAMERA_BACK ? CameraUtil.findBackFacingCamera() : -1;
        if (mPreview == null) {
            return;
        }
        mPreview.setVisibility(View.INVISIBLE);
        if (mCameraId == -1) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Logger.logW("Camera " + mCameraId + " cannot be opened: " + e.getMessage());
            return;
        }
        mPreview.setVisibility(View.VISIBLE);
        startPreview();
    }

    /**
     * Stops the preview, frees the camera and hides the preview. Does nothing when no camera is
     * open.
     */
    protected void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            Logger.logW("stopPreview: " + e.getMessage());
        }
        mCamera.release();
        mCamera = null;
        mPreviewing = false;
        if (mPreview != null) {
            mPreview.setVisibility(View.INVISIBLE);
        }
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BaseActivity.BR_ACTION_CAMERA_RELEASED));
        }
    }

    private void startPreview() {
        if (mCamera == null || mPreviewing || mPreview == null || !mPreview.isAvailable() || getActivity() == null) {
            return;
        }
        try {
            mDisplayOrientation = CameraUtil.getDisplayOrientation(
                    getActivity().getWindowManager().getDefaultDisplay().getRotation(), mCameraId);
            mCamera.setDisplayOrientation(mDisplayOrientation);
            if (toResize) {
                fitPreview();
            }
            mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
            mCamera.startPreview();
            mPreviewing = true;
        } catch (Exception e) {
            Logger.logW("Camera preview cannot start: " + e.getMessage());
        }
    }

    /**
     * Picks the preview size closest to the view's shape and scales the view's content so the
     * preview fills it without distortion; what sticks out is cut off.
     */
    private void fitPreview() {
        int width = mPreview.getWidth();
        int height = mPreview.getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        boolean turned = mDisplayOrientation % 180 != 0;
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = CameraUtil.getBestPreviewSize(params.getSupportedPreviewSizes(),
                turned ? height : width, turned ? width : height);
        if (size == null) {
            return;
        }
        params.setPreviewSize(size.width, size.height);
        mCamera.setParameters(params);
        float previewWidth = turned ? size.height : size.width;
        float previewHeight = turned ? size.width : size.height;
        float scale = Math.max(width / previewWidth, height / previewHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(previewWidth * scale / width, previewHeight * scale / height, width / 2f, height / 2f);
        mPreview.setTransform(matrix);
        toResize = false;
    }

    /**
     * Asks for the HEADSET profile proxy again; Bluetooth off leaves none. initSpeakerUi follows
     * once the proxy arrives.
     */
    protected void initBleService() {
        releaseBleProfileProxy();
        requestHeadsetProxy(getActivity(), new HeadsetListener() {
            @Override
            public void onHeadset(BluetoothHeadset headset) {
                if (getActivity() == null) {
                    // The screen is gone.
                    closeHeadsetProxy(headset);
                    return;
                }
                pairedBluetoothDevice = headset;
                if (mBLEButton != null) {
                    initSpeakerUi();
                }
            }
        });
    }

    /**
     * Safe to call more than once.
     */
    protected void releaseBleProfileProxy() {
        closeHeadsetProxy(pairedBluetoothDevice);
        pairedBluetoothDevice = null;
    }

    protected boolean hasActiveBle() {
        return hasActiveBluetooth(pairedBluetoothDevice);
    }

    /**
     * True when the headset proxy's first connected device is in STATE_CONNECTED. Shared with
     * InCallFragment.
     */
    static boolean hasActiveBluetooth(BluetoothHeadset headset) {
        boolean res = false;
        if (headset != null) {
            try {
                List<BluetoothDevice> pairedDevices = headset.getConnectedDevices();
                if (pairedDevices != null && pairedDevices.size() > 0) {
                    BluetoothDevice bluetoothDevice = pairedDevices.get(0);
                    if (bluetoothDevice != null) {
                        res = headset.getConnectionState(bluetoothDevice) ==
                                BluetoothProfile.STATE_CONNECTED;
                    }
                }
            } catch (SecurityException e) {
                // No Bluetooth permission: no headset can be used.
            }
        }
        return res;
    }

    /**
     * Asks for the HEADSET profile proxy. The listener gets it on the main thread once the
     * profile service connects, and null when the service goes away. Returns false, and the
     * listener is never called, when there is no adapter or Bluetooth is off. Shared with
     * InCallFragment.
     */
    static boolean requestHeadsetProxy(Context context, final HeadsetListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (context == null || adapter == null || !adapter.isEnabled()) {
            return false;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        return adapter.getProfileProxy(context.getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, final BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHeadset((BluetoothHeadset) proxy);
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHeadset(null);
                        }
                    });
                }
            }
        }, BluetoothProfile.HEADSET);
    }

    static void closeHeadsetProxy(BluetoothHeadset headset) {
        if (headset != null && BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
    }
}
