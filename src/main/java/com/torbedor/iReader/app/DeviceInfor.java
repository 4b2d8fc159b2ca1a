package com.torbedor.iReader.app;

import android.os.Build;

/**
 * Facts about the device.
 */
public class DeviceInfor {
    public static String mModelNumber = Build.MODEL;
}
