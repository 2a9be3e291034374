/*
 * Hashes the concatenated Build fields into a name-based UUID, so the same device build always
 * gives the same id text.
 */
package com.ralbemex.game;

import android.os.Build;

import java.util.UUID;

/**
 * One stable id of this device, made from what the device reports about itself, so every call
 * gives the same text.
 */
public class UUIDHelper {
    public static String getUUID() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }
}
