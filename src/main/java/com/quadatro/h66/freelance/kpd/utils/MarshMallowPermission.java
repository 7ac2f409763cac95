/*
 * Wraps one activity for runtime permission work: the check methods report whether camera or
 * external-storage write access is already granted, and the request methods show the system
 * prompt. A caller checks first and requests only when the check is false. The user's answer
 * arrives later in the wrapped activity's permission-result callback, tagged with one of the two
 * request codes.
 */
package com.quadatro.h66.freelance.kpd.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests for the camera and external storage.
 */
public class MarshMallowPermission {

    /**
     * The activity's result callback receives this code or the one below to tell which of the two
     * requests the user answered, so the two values must differ.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;

    private Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForCamera() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForCamera() {
        // Returns at once, so a check made right after this call can still be false until the
        // callback reports the answer.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForExternalStorage() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForExternalStorage() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }
}
