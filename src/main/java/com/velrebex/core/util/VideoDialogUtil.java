/*
 * Builds the call dialogs for choosing the audio output and the camera source, plus a plain OK
 * dialog. Each menu maps the caller's state code to the checked row and lists its options. When a
 * row is tapped, the menu runs the caller's Runnable for that row and dismisses itself.
 * showBluetoothMenu shows its dialog before returning it; showCameraMenu and getAlertDialog only
 * create theirs and leave showing to the caller.
 */
package com.velrebex.core.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;

import com.velrebex.core.video.R;

import java.util.ArrayList;
import java.util.List;

public class VideoDialogUtil {
    static final int DEVICE_SPEAKER = 0;

    public static AlertDialog showBluetoothMenu(Context context, int audioMode, final Runnable deviceSpeaker,
                                                final Runnable deviceEarpiece,
                                                final Runnable bleSelected,
                                                BluetoothHeadset headset) {

        // Maps audioMode 3 to row 0 (speaker), 6 to row 1 (earpiece) and 5 to row 2, the first
        // Bluetooth entry; any other value leaves row 0 checked.
        int checkState = 0;
        switch (audioMode) {
            case 3:
                checkState = DEVICE_SPEAKER;
                break;
            case 6:
                checkState = 1;
                break;
            case 5:
                checkState = 2;
                break;
        }

        ArrayList<String> deviceNames = new ArrayList<String>();
        deviceNames.add(context.getString(R.string.device_speaker));
        deviceNames.add(context.getString(R.string.device_earpiece));

        // Only devices reporting STATE_CONNECTED are added. A null headset gives a two-row menu.
        if (headset != null) {
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                if (headset.getConnectionState(device) == BluetoothAdapter.STATE_CONNECTED) {
                    deviceNames.add(device.getName());
                }
            }
        }

        AlertDialog.Builder bleDevicesBuilder = new AlertDialog.Builder(context);
        String[] bleList = new String[deviceNames.size()];
        String[] devicesArray = deviceNames.toArray(bleList);
        bleDevicesBuilder.setSingleChoiceItems(devicesArray, checkState, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every row from 2 up runs the same bleSelected, which is not told which
                        // device was tapped.
                        if (which == 0) {
                            deviceSpeaker.run();
                        } else if (which == 1) {
                            deviceEarpiece.run();
                        } else {
                            bleSelected.run();
                        }
                        dialog.dismiss();
                    }
                });

        // The empty listener still gets the builder's default dismissal on Cancel.
        bleDevicesBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int mWhich) {
            }
        });

        AlertDialog dialog = bleDevicesBuilder.create();
        dialog.show();
        return dialog;
    }

    public static Dialog showCameraMenu(Context context, int checkStateInit, final Runnable backRunnable,
                                        final Runnable frontRunnable, final Runnable pauseRunnable) {
        // Reverses the order: state 0 checks row 2, 1 checks row 1, and 2 checks row 0. Any other
        // value stays -1, which leaves no row checked.
        int checkState = -1;
        switch (checkStateInit) {
            case 0:
                checkState = 2;
                break;
            case 1:
                checkState = 1;
                break;
            case 2:
                checkState = 0;
                break;
        }

        boolean hasFrontCamera = false;
        // A result of -1 is treated as no front camera.
        int frontCameraId = CameraUtil.findFrontFacingCamera();
        if (frontCameraId != -1) {
            hasFrontCamera = true;
        }

        ArrayList<String> deviceNames = new ArrayList<String>();
        deviceNames.add(context.getString(R.string.back_camera));
        if (hasFrontCamera) {
            deviceNames.add(context.getString(R.string.front_camera));
        } else {
            // Without a front row the list is back, no camera, so the checked index shifts down.
            // Row 2 becomes row 1 (no camera), and row 1 becomes row 0 (back).
            if (checkState > 0) {
                checkState--;
            }
        }
        deviceNames.add(context.getString(R.string.no_camera));

        String[] bleList = new String[deviceNames.size()];
        String[] devicesArray = deviceNames.toArray(bleList);

        AlertDialog.Builder bleDevicesBuilder = new AlertDialog.Builder(context);
        final boolean frontAvailable = hasFrontCamera;
        bleDevicesBuilder.setSingleChoiceItems(devicesArray, checkState, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface mDialog, int mWhich) {
                        if (mWhich == 0) {
                            backRunnable.run();
                        } else if (mWhich == 1) {
                            // Without a front row, row 1 is the "no camera" entry, so it runs
                            // pauseRunnable.
                            if (frontAvailable) {
                                frontRunnable.run();
                            } else {
                                pauseRunnable.run();
                            }
                        } else if (mWhich == 2) {
                            pauseRunnable.run();
                        }
                        mDialog.dismiss();
                    }
                });
        bleDevicesBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mDialog, int mWhich) {
            }
        });

        // Returned unshown; the caller decides when to show it.
        return bleDevicesBuilder.create();
    }

    public static AlertDialog getAlertDialog(final Context context, String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        // The OK button adds nothing beyond the builder's default dismissal.
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }
}
