/*
 * Builds a DeviceUuid by trying three sources in a fixed order: the telephony device ID, then the
 * secure Android ID, then a random UUID. A hardware-derived value that matches its blocklist is
 * discarded, so the next source is tried.
 */
package com.scoreloop.client.android.core.model;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.UUID;

/** Factory that tries to derive a "unique" string from the IMEI or Android ID - if both approaches fail generated UUID is used */
class DeviceUuidFactory {

    private static final String LOG_TAG = DeviceUuidFactory.class.getSimpleName();

    private static final String[] BLACKLISTED_ANDROID_IDS = new String[] { "9774d56d682e549c" };

    /**
     * List of obviously "erroneous" IMEIs
     */
    private static final String[] BLACKLISTED_IMEIS = new String[] { "000000000000000", "3580673013795895", "358673013795895",
            "004999010640000", "012345678901234" };

    private Context context;

    DeviceUuidFactory(Context context) {
        this.context = context;
    }

    /**
     * Yields null instead of throwing when the telephony lookup fails in any way, since every
     * Throwable is caught; a null or blocklisted ID also yields null.
     */
    private String readImei() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String result = tm.getDeviceId();
            if (result != null && Arrays.asList(BLACKLISTED_IMEIS).contains(result)) {
                result = null;
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    public final DeviceUuid createDeviceUuid() {
        String result = readImei();
        if (result != null) {
            return new DeviceUuid(result, DeviceUuid.Source.IMEI);
        }

        // Reached only when readImei returned null.
        result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (result != null && Arrays.asList(BLACKLISTED_ANDROID_IDS).contains(result)) {
            result = null;
        }
        if (result != null) {
            return new DeviceUuid(result, DeviceUuid.Source.ANDROID_ID);
        }

        // Random, so each call that gets here returns a different value; the suffix marks it as
        // generated.
        return new DeviceUuid(UUID.randomUUID().toString() + "-generated", DeviceUuid.Source.GENERATED);
    }
}
