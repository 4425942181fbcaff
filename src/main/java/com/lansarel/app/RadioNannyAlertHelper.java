package com.lansarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Files of a Radio Nanny alert: the alert picture and the WAV copies sent as preview and full clip. */
final class RadioNannyAlertHelper {

    /** Clips are 16 kHz mono 16-bit PCM: 32000 bytes a second behind a 44-byte header. */
    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_SEC = SAMPLE_RATE * 2;
    private static final int HEADER = 44;

    private RadioNannyAlertHelper() {}

    /** The phone with its last three characters hidden, as the nanny rows show it. */
    static String maskPhone(String phone) {
        return PhoneMask.maskLastThreeWithDots(phone);
    }

    /** A PNG card of the alert: the crying baby and the time the alert started. */
    static File createAlertImageFile(Context ctx, long alertAt) throws Exception {
        int w = 640;
        int h = 480;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFFFFEBEE);
        Bitmap baby = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.radio_nanny_baby);
        if (baby != null) {
            c.drawBitmap(baby, null, new Rect(w / 2 - 150, 30, w / 2 + 150, 330), null);
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(0xC6, 0x28, 0x28));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(56f);
        p.setFakeBoldText(true);
        c.drawText(ctx.getString(R.string.radio_nanny_baby_crying), w / 2f, 400, p);
        p.setTextSize(40f);
        p.setFakeBoldText(false);
        c.drawText(new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(new Date(alertAt)),
                w / 2f, 455, p);
        File out = new File(dir(ctx.getCacheDir()), "alert_" + alertAt + ".png");
        try (FileOutputStream fo = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        bmp.recycle();
        return out;
    }

    /**
     * The first maxSeconds of a clip still being written: dataBytes of it are known to be on disk.
     * The copy has a header with its real length.
     */
    static File trimWavPreviewFromPartial(File wav, int dataBytes, int maxSeconds) throws Exception {
        int len = Math.min(dataBytes, maxSeconds * BYTES_PER_SEC);
        return copyPcm(wav, len, "preview_");
    }

    /** A copy of the clip with dataBytes of sound and a header that says so. */
    static File copyWavWithLength(File wav, int dataBytes) throws Exception {
        return copyPcm(wav, dataBytes, "full_");
    }

    private static File copyPcm(File wav, int want, String prefix) throws Exception {
        // Never more than the file holds, and whole samples only.
        int len = (int) Math.max(0, Math.min(want, wav.length() - HEADER)) & ~1;
        File out = new File(dir(wav.getParentFile()), prefix + wav.getName());
        try (InputStream in = new FileInputStream(wav); FileOutputStream fo = new FileOutputStream(out)) {
            RadioNannyActivity.writeWavHeaderStatic(fo, SAMPLE_RATE, 1, 16, len);
            long skipped = 0;
            while (skipped < HEADER) {
                long n = in.skip(HEADER - skipped);
                if (n <= 0) break;
                skipped += n;
            }
            byte[] buf = new byte[8192];
            int left = len;
            while (left > 0) {
                int n = in.read(buf, 0, Math.min(buf.length, left));
                if (n < 0) break;
                fo.write(buf, 0, n);
                left -= n;
            }
        }
        return out;
    }

    private static File dir(File base) {
        File d = base.getName().equals("radio_nanny") ? base : new File(base, "radio_nanny");
        if (!d.exists()) d.mkdirs();
        return d;
    }
}
