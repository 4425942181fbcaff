/*
 * Draws small weather icons directly onto an Android Canvas from basic shapes, with no image
 * files. kindFromWmo turns a WMO weather code into one of eight icon kinds (0 to 7), and draw
 * combines the cloud, sun, drop, snow, fog and bolt helpers for that kind. Every helper writes
 * style, color and, for stroked shapes, stroke width into the single Paint passed in by the
 * caller. That Paint is therefore changed after a call. The helpers that switch to STROKE set it
 * back to FILL before returning.
 */
package com.lansarel.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Resim dosyası yok; yalnızca Canvas üzerinde basit bulut, yağmur, kar parçaları (WMO hava koduna göre).
 */
public final class WeatherIconPainter {

    private WeatherIconPainter() {}

    /**
     * All offsets and sub-sizes scale from size, so the icon is centred near (cx, cy) for any
     * size. For example, with size 100 and kind 1, the sun is drawn at (cx-18, cy-12) with radius
     * 28, and the cloud at (cx+8, cy+8) with width 55. For precipitation kinds, the cloud is
     * shifted up and the drops, flakes, fog or bolt are placed about 0.2 of size below the centre,
     * so the pair stays balanced.
     */
    public static void draw(Canvas canvas, float cx, float cy, float size, int wmoCode, Paint paint) {
        int kind = kindFromWmo(wmoCode);
        switch (kind) {
            case 0:
                drawSun(canvas, cx, cy, size * 0.42f, paint);
                break;
            case 1:
                drawSun(canvas, cx - size * 0.18f, cy - size * 0.12f, size * 0.28f, paint);
                drawCloud(canvas, cx + size * 0.08f, cy + size * 0.08f, size * 0.55f, paint);
                break;
            case 2:
                drawCloud(canvas, cx, cy, size * 0.7f, paint);
                break;
            case 3:
                drawCloud(canvas, cx, cy - size * 0.08f, size * 0.55f, paint);
                drawFog(canvas, cx, cy + size * 0.22f, size * 0.55f, paint);
                break;
            case 4:
                drawCloud(canvas, cx, cy - size * 0.12f, size * 0.55f, paint);
                drawDrops(canvas, cx, cy + size * 0.22f, size * 0.45f, 3, paint);
                break;
            case 5:
                drawCloud(canvas, cx, cy - size * 0.14f, size * 0.58f, paint);
                drawDrops(canvas, cx, cy + size * 0.24f, size * 0.5f, 4, paint);
                break;
            case 6:
                drawCloud(canvas, cx, cy - size * 0.12f, size * 0.55f, paint);
                drawSnow(canvas, cx, cy + size * 0.24f, size * 0.45f, paint);
                break;
            case 7:
                drawCloud(canvas, cx, cy - size * 0.16f, size * 0.58f, paint);
                drawBolt(canvas, cx, cy + size * 0.2f, size * 0.45f, paint);
                break;
            default:
                drawCloud(canvas, cx, cy, size * 0.6f, paint);
                break;
        }
    }

    /**
     * The filled disc is drawn first and the eight rays second, at 45 degree steps from 1.25r to
     * 1.7r, so the rays never touch the disc. The stroke width is 0.18r with a floor of 1.5 so
     * small icons keep visible rays. For r 42 the width is 7.56.
     */
    private static void drawSun(Canvas canvas, float cx, float cy, float r, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFB300);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStrokeWidth(Math.max(1.5f, r * 0.18f));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFA000);
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4.0;
            float x1 = cx + (float) Math.cos(a) * r * 1.25f;
            float y1 = cy + (float) Math.sin(a) * r * 1.25f;
            float x2 = cx + (float) Math.cos(a) * r * 1.7f;
            float y2 = cy + (float) Math.sin(a) * r * 1.7f;
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The cloud is built from three overlapping circles over a rounded rectangle whose height h is
     * 0.45w; the rectangle gives the flat bottom. A second, lighter circle is then painted on top
     * as a highlight. Because of this, the Paint keeps the highlight color after the call.
     */
    private static void drawCloud(Canvas canvas, float cx, float cy, float w, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF90A4AE);
        float h = w * 0.45f;
        canvas.drawCircle(cx - w * 0.22f, cy, w * 0.28f, paint);
        canvas.drawCircle(cx + w * 0.18f, cy + h * 0.05f, w * 0.26f, paint);
        canvas.drawCircle(cx, cy - h * 0.25f, w * 0.32f, paint);
        RectF r = new RectF(cx - w * 0.45f, cy - h * 0.05f, cx + w * 0.45f, cy + h * 0.55f);
        canvas.drawRoundRect(r, h * 0.4f, h * 0.4f, paint);
        paint.setColor(0xFFCFD8DC);
        canvas.drawCircle(cx - w * 0.15f, cy - h * 0.08f, w * 0.2f, paint);
    }

    private static void drawDrops(Canvas canvas, float cx, float cy, float width, int drops, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF42A5F5);
        // Drops are spread evenly across width. The max with 1 keeps the divisor nonzero when
        // drops is 1 or 0. With width 45 and 3 drops, the spacing is 22.5 and the drops sit at
        // cx-22.5, cx and cx+22.5. Odd-indexed drops are lowered by 0.08 of width, which gives a
        // staggered look.
        float wSpan = width / Math.max(1, drops - 1);
        float x0 = cx - width * 0.5f;
        for (int i = 0; i < drops; i++) {
            float x = x0 + i * wSpan;
            float y = cy + (i % 2) * width * 0.08f;
            // Each drop is a closed lens made of two quadratic curves that share their top and
            // bottom points and bulge 0.1 of width to either side.
            Path p = new Path();
            p.moveTo(x, y - width * 0.22f);
            p.quadTo(x + width * 0.1f, y, x, y + width * 0.22f);
            p.quadTo(x - width * 0.1f, y, x, y - width * 0.22f);
            canvas.drawPath(p, paint);
        }
    }

    private static void drawSnow(Canvas canvas, float cx, float cy, float width, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.2f, width * 0.08f));
        paint.setColor(0xFF90CAF9);
        // Four flakes are placed one third of width apart, starting at cx-0.45w. With width 45
        // they sit at about cx-20.25, cx-5.25, cx+9.75 and cx+24.75. Each flake is four crossed
        // strokes (horizontal, vertical and both diagonals), and odd flakes are lowered by 0.1 of
        // width.
        float span = width / 3.0f;
        float x0 = cx - width * 0.45f;
        for (int i = 0; i < 4; i++) {
            float x = x0 + i * span;
            float y = cy + (i % 2) * width * 0.1f;
            float k = width * 0.1f;
            canvas.drawLine(x - k, y, x + k, y, paint);
            canvas.drawLine(x, y - k, x, y + k, paint);
            canvas.drawLine(x - width * 0.07f, y - width * 0.07f, x + width * 0.07f, y + width * 0.07f, paint);
            canvas.drawLine(x - width * 0.07f, y + width * 0.07f, x + width * 0.07f, y - width * 0.07f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private static void drawBolt(Canvas canvas, float cx, float cy, float width, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFEE58);
        // The bolt is a six-point closed polygon. It runs from the top, down the right edge to a
        // notch, on to the bottom tip, and back through a left notch, which forms a zigzag.
        Path p = new Path();
        p.moveTo(cx - width * 0.05f, cy - width * 0.45f);
        p.lineTo(cx + width * 0.25f, cy - width * 0.05f);
        p.lineTo(cx + width * 0.02f, cy - width * 0.05f);
        p.lineTo(cx + width * 0.18f, cy + width * 0.45f);
        p.lineTo(cx - width * 0.28f, cy + width * 0.02f);
        p.lineTo(cx - width * 0.02f, cy + width * 0.02f);
        p.close();
        canvas.drawPath(p, paint);
    }

    private static void drawFog(Canvas canvas, float cx, float cy, float width, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, width * 0.1f));
        paint.setColor(0xFFB0BEC5);
        // The fog is two horizontal strokes, 0.16 of width apart. The lower one is shorter on the
        // left, running from -0.35 to +0.4 of width, so the lines look uneven.
        canvas.drawLine(cx - width * 0.45f, cy - width * 0.08f, cx + width * 0.45f, cy - width * 0.08f, paint);
        canvas.drawLine(cx - width * 0.35f, cy + width * 0.08f, cx + width * 0.4f, cy + width * 0.08f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * WMO kodu: 0 güneş, 1–2 parçalı bulutlu, 45/48 sis, 51–57 çisenti, 61–67 ve 80–82 yağmur,
     * 71–77 ve 85–86 kar, 95–99 fırtına, diğerleri genel bulut.
     */
    public static int kindFromWmo(int wmo) {
        // Only the codes listed here are matched. A code not in any list, such as 52 or 62, falls
        // through to kind 2, the plain cloud. Kind 5 covers both rain groups, so they share one
        // icon.
        if (wmo == 0) return 0;
        if (wmo == 1 || wmo == 2) return 1;
        if (wmo == 45 || wmo == 48) return 3;
        if (wmo == 51 || wmo == 53 || wmo == 55 || wmo == 56 || wmo == 57) return 4;
        if (wmo == 61 || wmo == 63 || wmo == 65 || wmo == 66 || wmo == 67) return 5;
        if (wmo == 80 || wmo == 81 || wmo == 82) return 5;
        if (wmo == 71 || wmo == 73 || wmo == 75 || wmo == 77 || wmo == 85 || wmo == 86) return 6;
        if (wmo == 95 || wmo == 96 || wmo == 99) return 7;
        return 2;
    }
}
