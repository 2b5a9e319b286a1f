/*
 * Gives every screen a shared permission flow and a switch to disable Back. Permission requests go
 * through EasyPermissions. System results are forwarded back to it so that the granted and denied
 * callbacks fire; both callbacks are empty here for subclasses to override.
 */
package com.talvatia.pay.saas.activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the app's screens: runtime permissions through EasyPermissions, whose results come back
 * to onPermissionsGranted / onPermissionsDenied, and an optional block of the Back key.
 */
public abstract class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Asks for the permissions that are not granted yet; when all are granted already, the
     * granted callback runs at once.
     */
    protected void appRequestPermissions(String[] perms, String rationale, int requestCode) {
        EasyPermissions.requestPermissions(this, rationale, requestCode, perms);
    }

    /**
     * When true, Back does nothing on this screen.
     */
    protected boolean blockBackKey() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Checked on every press, so a subclass may change its answer at run time.
        if (blockBackKey()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, EasyPermissions never calls onPermissionsGranted or
        // onPermissionsDenied for this screen.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
