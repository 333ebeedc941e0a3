/*
 * Device harness. Stands in for: the phone's external storage (the sd card) behind
 * android.os.Environment. Robolectric gives a fresh temporary folder per test, but the app keeps
 * the path in a static constant (Constants.APP_FILE_PATH) that lives as long as the Robolectric
 * sandbox, so the sd card here is one fixed folder, target/device/sdcard (Device.sdcard()).
 * Its state (mounted or not) stays Robolectric's and Device.setUp sets it to mounted.
 */
package com.briderix.tingshubao.device;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class DeviceEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStorageDirectory() {
        // Creates the folder on every call, unlike Android, which only returns the path.
        File dir = Device.sdcard();
        dir.mkdirs();
        return dir;
    }
}
