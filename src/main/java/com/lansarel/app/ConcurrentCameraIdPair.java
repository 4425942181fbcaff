/*
 * Finds one back-facing camera id and one front-facing camera id that the device reports can be
 * opened together. resolve returns a pair with both ids null when the API level is below 30, there
 * is no camera service, there are no combinations, no combination has both facings, or an
 * exception is thrown. Callers check isValid before using the ids.
 */
package com.lansarel.app;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

final class ConcurrentCameraIdPair {

    @Nullable
    final String backId;
    @Nullable
    final String frontId;

    private ConcurrentCameraIdPair(@Nullable String backId, @Nullable String frontId) {
        this.backId = backId;
        this.frontId = frontId;
    }

    /**
     * True only when both ids were found. A pair where just one is set is invalid.
     */
    boolean isValid() {
        return backId != null && frontId != null;
    }

    @NonNull
    static ConcurrentCameraIdPair resolve(Context app) {
        // CameraManager.getConcurrentCameraIds exists only from API level 30.
        if (Build.VERSION.SDK_INT < 30) {
            return new ConcurrentCameraIdPair(null, null);
        }
        try {
            CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
            if (cm == null) {
                return new ConcurrentCameraIdPair(null, null);
            }
            Set<Set<String>> combos = cm.getConcurrentCameraIds();
            Log.i("ConcurrentCamIds", "concurrent combos=" + (combos == null ? 0 : combos.size()));
            if (combos == null || combos.isEmpty()) {
                return new ConcurrentCameraIdPair(null, null);
            }
            // The first combination, in the set's iteration order, that has both a back and a
            // front lens is returned. Combinations with fewer than two ids are skipped.
            for (Set<String> combo : combos) {
                if (combo == null || combo.size() < 2) {
                    continue;
                }
                String back = null;
                String front = null;
                // Within a combination, only the first back id and the first front id are kept. An
                // id whose characteristics fail to load is logged and skipped, so the other ids
                // are still checked.
                for (String id : combo) {
                    try {
                        CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                        Integer lf = ch.get(CameraCharacteristics.LENS_FACING);
                        if (lf == null) {
                            continue;
                        }
                        if (lf == CameraCharacteristics.LENS_FACING_BACK && back == null) {
                            back = id;
                        } else if (lf == CameraCharacteristics.LENS_FACING_FRONT && front == null) {
                            front = id;
                        }
                    } catch (Exception inner) {
                        Log.w("ConcurrentCamIds", "char fail id=" + id, inner);
                    }
                }
                if (back != null && front != null) {
                    Log.i("ConcurrentCamIds", "picked concurrent back=" + back + " front=" + front);
                    return new ConcurrentCameraIdPair(back, front);
                }
            }
        } catch (Exception e) {
            // Any failure outside the per-id lookup, such as a failed service or combination
            // query, gives the empty pair.
            Log.w("ConcurrentCamIds", "resolve failed", e);
        }
        return new ConcurrentCameraIdPair(null, null);
    }
}
