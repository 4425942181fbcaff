/*
 * Switches call audio toward or away from the loudspeaker. On Android 12 and newer it picks a
 * device from the AudioManager's available communication devices and sets it as the communication
 * device. Older versions use setSpeakerphoneOn. No state is kept between calls.
 */
package com.lansarel.app;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/** Маршрут звука во время звонка: без деприкейтеда setSpeakerphoneOn на Android 12+. */
public final class CallAudioRoute {

    /**
     * Holds only static methods, so it cannot be instantiated.
     */
    private CallAudioRoute() {
    }

    /**
     * A null AudioManager is ignored.
     */
    public static void setSpeakerOn(AudioManager am, boolean speaker) {
        if (am == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo target = null;
            // Turning the speaker on picks the built-in speaker; if none is listed, the current
            // routing is left as it is.
            if (speaker) {
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        target = d;
                        break;
                    }
                }
                if (target != null) {
                    am.setCommunicationDevice(target);
                }
            } else {
                // Turning the speaker off tries device types in a fixed priority: wired headset or
                // headphones, earpiece, Bluetooth SCO, then BLE headset. A separate pass per type
                // means a higher-priority type wins wherever it sits in the list.
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    int t = d.getType();
                    if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        target = d;
                        break;
                    }
                }
                if (target == null) {
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            target = d;
                            break;
                        }
                    }
                }
                if (target == null) {
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            target = d;
                            break;
                        }
                    }
                }
                if (target == null) {
                    for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                            target = d;
                            break;
                        }
                    }
                }
                if (target != null) {
                    am.setCommunicationDevice(target);
                } else {
                    // When no preferred device exists, the earlier choice is cleared so that the
                    // system picks the route itself.
                    am.clearCommunicationDevice();
                }
            }
        } else {
            //noinspection deprecation
            am.setSpeakerphoneOn(speaker);
        }
    }
}
