package com.velrebex.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;

import java.util.List;

/**
 * Camera lookups for the preview of the ringing screen and the camera menu, and the decoding of
 * base64 avatars.
 */
@SuppressWarnings("deprecation")
public final class CameraUtil {

    private CameraUtil() {
    }

    /**
     * Id of the first front camera, or -1 when there is none.
     */
    public static int findFrontFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int findBackFacingCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Rotation in degrees that makes the camera's preview upright on a display turned by
     * displayRotation (a Surface.ROTATION_* value); a front camera's preview is mirrored.
     */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * The preview size whose shape is closest to width x height (already turned to the camera's
     * orientation), on a tie the one nearest in width. Null for an empty list.
     */
    public static Camera.Size getBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        float target = (float) width / height;
        for (Camera.Size size : sizes) {
            if (best == null) {
                best = size;
                continue;
            }
            float diff = Math.abs((float) size.width / size.height - target);
            float bestDiff = Math.abs((float) best.width / best.height - target);
            if (diff < bestDiff - 0.01f || (diff <= bestDiff + 0.01f
                    && Math.abs(size.width - width) < Math.abs(best.width - width))) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Decodes a base64 image, with or without a data-URI prefix: "data:image/png;base64,QUJD"
     * decodes only "QUJD". Null for a null string, bad base64 or bytes that are not an image.
     */
    public static Bitmap decodeBitmapFromString(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64.substring(base64.lastIndexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
