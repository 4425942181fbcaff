/*
 * Makes a view draggable with one finger and scalable with a pinch, while keeping it inside its
 * parent. attach installs a ScaleGestureDetector and a touch listener that share state through
 * captured arrays: the last raw pointer position and a scaling flag. Every event goes to the
 * detector first. Events with two or more pointers only clamp the tile, and single-pointer moves
 * shift its translation by the raw delta. clampIntoParent runs after each change so that the
 * scaled tile stays 8 px inside the parent's edges.
 */
package com.lansarel.app;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Перетаскивание и pinch-zoom окна своей камеры (PiP).
 * Двумя пальцами — изменение масштаба; перетаскивание — только одним пальцем
 * и пока не идёт масштабирование.
 */
public final class ChatCameraPipTouchHelper {

    private ChatCameraPipTouchHelper() {
    }

    public static void attach(@NonNull View tilePiP, @NonNull View parent) {
        // One-element arrays let the lambdas update these values. lastXY holds raw screen
        // coordinates, and NaN means there is no start point yet.
        final float[] lastXY = new float[2];
        final boolean[] scaling = new boolean[1];
        ScaleGestureDetector detector = new ScaleGestureDetector(tilePiP.getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                    scaling[0] = true;
                    // Scaling about the centre makes the tile grow evenly on all sides, and
                    // clampIntoParent relies on this pivot to find the visible edges.
                    tilePiP.setPivotX(tilePiP.getWidth() / 2f);
                    tilePiP.setPivotY(tilePiP.getHeight() / 2f);
                    return true;
                }

                @Override
                public boolean onScale(@NonNull ScaleGestureDetector detector) {
                    float scale = tilePiP.getScaleX() * detector.getScaleFactor();
                    // The combined scale stays within 0.45..2.2; for example, 2.0 times a factor
                    // of 1.2 is capped at 2.2.
                    scale = Math.max(0.45f, Math.min(2.2f, scale));
                    tilePiP.setScaleX(scale);
                    tilePiP.setScaleY(scale);
                    return true;
                }

                @Override
                public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
                    scaling[0] = false;
                }
            });

        tilePiP.setOnTouchListener((v, event) -> {
            // The detector sees every event before the drag logic, so it can start a pinch and set
            // the scaling flag.
            detector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    scaling[0] = false;
                    // The next single-finger move takes its starting point afresh.
                    lastXY[0] = Float.NaN;
                    break;
                default:
                    break;
            }
            if (event.getPointerCount() >= 2) {
                clampIntoParent(tilePiP, parent);
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because translating the view moves its local
                    // coordinate system, and view-relative deltas would then feed back on
                    // themselves.
                    lastXY[0] = event.getRawX();
                    lastXY[1] = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Finger motion is ignored while a pinch is running, so the tile does not
                    // jump.
                    if (detector.isInProgress() || scaling[0]) {
                        return true;
                    }
                    if (Float.isNaN(lastXY[0])) {
                        lastXY[0] = event.getRawX();
                        lastXY[1] = event.getRawY();
                        return true;
                    }
                    float dx = event.getRawX() - lastXY[0];
                    float dy = event.getRawY() - lastXY[1];
                    v.setTranslationX(v.getTranslationX() + dx);
                    v.setTranslationY(v.getTranslationY() + dy);
                    clampIntoParent(tilePiP, parent);
                    lastXY[0] = event.getRawX();
                    lastXY[1] = event.getRawY();
                    return true;
                default:
                    // Every event is consumed, so the tile receives the whole gesture.
                    return true;
            }
        });
    }

    private static void clampIntoParent(@NonNull View tile, @NonNull View parent) {
        int parentW = parent.getWidth();
        int parentH = parent.getHeight();
        if (parentW <= 0 || parentH <= 0) {
            return;
        }
        float pad = 8f;
        // Visible size after scaling. For example, a 200 px tile at scale 0.5 with pivot 100 is
        // 100 px wide, and its visible left edge sits ox=50 px to the right of its layout left.
        float w = tile.getWidth() * tile.getScaleX();
        float h = tile.getHeight() * tile.getScaleY();
        // Offset of the visible edge caused by scaling around the pivot.
        float ox = tile.getPivotX() * (1f - tile.getScaleX());
        float oy = tile.getPivotY() * (1f - tile.getScaleY());
        // Three passes, each starting from the translation that the previous pass set.
        for (int i = 0; i < 3; i++) {
            float tx = tile.getTranslationX();
            float ty = tile.getTranslationY();
            float left = tile.getLeft() + tx + ox;
            float top = tile.getTop() + ty + oy;
            // Left and top are pushed in first, then right and bottom, so a tile larger than the
            // parent ends up aligned to the right and bottom margins.
            if (left < pad) {
                tx += pad - left;
            }
            if (top < pad) {
                ty += pad - top;
            }
            left = tile.getLeft() + tx + ox;
            top = tile.getTop() + ty + oy;
            float right = left + w;
            float bottom = top + h;
            if (right > parentW - pad) {
                tx += parentW - pad - right;
            }
            if (bottom > parentH - pad) {
                ty += parentH - pad - bottom;
            }
            tile.setTranslationX(tx);
            tile.setTranslationY(ty);
        }
    }
}
