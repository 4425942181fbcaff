/*
 * Handles attendance for groups whose name contains the attendance keyword. It decides who may
 * mark attendance, picks and persists default trackers, recognizes attendance chat messages,
 * builds caption text, and burns a stamp into a photo file. The stamp holds an avatar circle, the
 * name, a status title and the current time. loadMyAvatarBitmap produces the software bitmap that
 * stampFile takes as its avatar argument; it blocks while waiting on loads, and stampFile then
 * overwrites the photo with a JPEG. Tracker lists are stored per group id in LansarelGroupsPrefs
 * and compared only after LansarelApi.normalizePhone.
 */
package com.lansarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Группа посещаемости: штамп на фото и подпись по тексту вида
 * «Имя пришел : дд.мм.гггг чч:мм:сс».
 */
public final class AttendanceStampHelper {

    /**
     * Only KIND_FINISH is ever compared, so any other kind value, including null, is treated as a
     * start by overlayTitle and caption.
     */
    public static final String KIND_START = "start";
    public static final String KIND_FINISH = "finish";

    private AttendanceStampHelper() {}

    public static boolean isAttendanceGroupName(String groupName) {
        if (groupName == null) return false;
        // Lowercasing with Locale.ROOT makes the keyword match in any letter case; a null name
        // never qualifies.
        return groupName.toLowerCase(Locale.ROOT).contains("посещаемость");
    }

    /**
     * True only for an attendance group where the caller's normalized phone equals one of the
     * trackers; an empty own phone or an empty tracker list gives false.
     */
    public static boolean canMarkAttendance(String groupName, List<String> trackersNorm, List<String> memberMsisdnsNorm, String myPhoneRaw) {
        if (!isAttendanceGroupName(groupName)) return false;
        String me = LansarelApi.normalizePhone(myPhoneRaw == null ? "" : myPhoneRaw);
        if (TextUtils.isEmpty(me)) return false;
        if (trackersNorm == null || trackersNorm.isEmpty()) return false;
        for (String t : trackersNorm) {
            // Each tracker is normalized here too, so raw and already-normalized entries both
            // compare correctly.
            String tn = LansarelApi.normalizePhone(t == null ? "" : t);
            if (me.equals(tn)) return true;
        }
        return false;
    }

    /**
     * Returns stored trackers normalized, with blanks dropped and duplicates removed in their
     * stored order. A non-attendance group or an empty id gives an empty list and leaves prefs
     * untouched.
     */
    public static ArrayList<String> resolveTrackers(Context ctx, String groupId, String groupName, List<String> memberPhones, String myPhoneRaw) {
        ArrayList<String> out = new ArrayList<>();
        if (!isAttendanceGroupName(groupName) || TextUtils.isEmpty(groupId)) return out;
        List<String> stored = LansarelGroupsPrefs.getAttendanceTrackers(ctx, groupId);
        if (stored != null) {
            for (String s : stored) {
                String n = LansarelApi.normalizePhone(s == null ? "" : s);
                if (!TextUtils.isEmpty(n) && !out.contains(n)) out.add(n);
            }
        }
        // Stored trackers take priority; the default is computed only when nothing usable is
        // stored.
        if (!out.isEmpty()) return out;
        out.addAll(defaultTrackersOnCreate(memberPhones, myPhoneRaw));
        // Saving the default keeps it stable for the next call. Example: members [me, A, B] give
        // [A], which is saved. A group with only me gives [me]. No members and no own phone gives
        // an empty list, and nothing is saved.
        if (!out.isEmpty()) {
            LansarelGroupsPrefs.setAttendanceTrackers(ctx, groupId, out);
        }
        return out;
    }

    /** Первый участник кроме текущего, иначе сам текущий (дефолт при создании группы). */
    public static ArrayList<String> defaultTrackersOnCreate(List<String> memberPhones, String myPhoneRaw) {
        ArrayList<String> out = new ArrayList<>();
        String me = LansarelApi.normalizePhone(myPhoneRaw == null ? "" : myPhoneRaw);
        if (memberPhones != null) {
            for (String s : memberPhones) {
                String n = LansarelApi.normalizePhone(s == null ? "" : s);
                // Blank numbers and the caller's own number are skipped, and the loop breaks after
                // the first remaining member, so at most one tracker comes from the member list.
                if (TextUtils.isEmpty(n)) continue;
                if (!TextUtils.isEmpty(me) && me.equals(n)) continue;
                out.add(n);
                break;
            }
        }
        if (out.isEmpty() && !TextUtils.isEmpty(me)) {
            out.add(me);
        }
        return out;
    }

    /** Служебное сообщение посещаемости в чате. */
    public static boolean isAttendanceChatMessage(ChatMessage m) {
        if (m == null) return false;
        // A meta object with an attendance entry is checked first; otherwise the text markers that
        // caption produces, plus the monthly summary prefix, identify the message.
        if (m.meta != null && m.meta.optJSONObject("attendance") != null) return true;
        String t = m.text == null ? "" : m.text;
        return t.contains(" пришел : ")
                || t.contains(" завершил : ")
                || t.startsWith("Всего за месяц:");
    }

    public static String overlayTitle(String kind) {
        if (KIND_FINISH.equals(kind)) return "Завершил работу";
        return "Начал работу";
    }

    public static String formatStampNow() {
        // Uses the device's default locale and time zone, with a new formatter on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /** Текст подписи на фото: «Имя пришел : дд.мм.гггг чч:мм:сс» или завершил — с блоком за день / итого. */
    public static String caption(String displayName, String kind, String timeStr, String dayStr, String totalStr) {
        // Example: caption("Anna", KIND_FINISH, t, " 8:00 ", null) gives "Anna завершил : " plus
        // t, then a line "За день:8:00". The total line is omitted because totalStr is empty, and
        // a null or empty name becomes the fallback label.
        String n = !TextUtils.isEmpty(displayName) ? displayName.trim() : "Контакт";
        if (KIND_FINISH.equals(kind)) {
            StringBuilder sb = new StringBuilder();
            sb.append(n).append(" завершил : ").append(timeStr);
            if (!TextUtils.isEmpty(dayStr)) {
                sb.append("\nЗа день:").append(dayStr.trim());
            }
            if (!TextUtils.isEmpty(totalStr)) {
                sb.append("\nИтого:").append(totalStr.trim());
            }
            return sb.toString();
        }
        // Start captions never include the day or total blocks.
        return n + " пришел : " + timeStr;
    }

    /** Аватар пользователя для штампа: URI с телефона или {@link AvatarPrefs#getServerAvatarUrl}. */
    public static Bitmap loadMyAvatarBitmap(Context context) {
        // The application context ties Glide requests to the application lifecycle rather than to
        // an activity.
        Context app = context.getApplicationContext();
        try {
            RequestManager rm = Glide.with(app);
            Uri u = AvatarPrefs.getUri(app);
            if (u != null) {
                try {
                    // Four sources are tried in order, and each failure falls silently to the
                    // next: the local URI via Glide (waiting up to 8 s), a direct decode from the
                    // content resolver, the server URL via Glide (up to 12 s), then a raw URL
                    // stream. Each get() blocks the calling thread.
                    Bitmap b = rm.asBitmap().load(u).submit(256, 256).get(8, TimeUnit.SECONDS);
                    Bitmap sw = toSoftwareArgb(b);
                    if (sw != null) {
                        return sw;
                    }
                } catch (Exception ignored) {
                }
                // Decodes the image at full size without downsampling, unlike the 256x256 Glide
                // request.
                try (InputStream is = app.getContentResolver().openInputStream(u)) {
                    if (is != null) {
                        Bitmap b = BitmapFactory.decodeStream(is);
                        Bitmap sw = toSoftwareArgb(b);
                        if (sw != null) {
                            return sw;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            String rel = AvatarPrefs.getServerAvatarUrl(app);
            // With no local image and no server URL the result is null, and stampFile then draws
            // the initial-letter placeholder instead.
            if (rel == null || rel.trim().isEmpty()) {
                return null;
            }
            String abs = LansarelApi.absoluteUrl(app, rel.trim());
            abs = LansarelApi.mediaUrlWithServerPreviewMax(abs, 512);
            if (TextUtils.isEmpty(abs)) {
                return null;
            }
            try {
                Bitmap b = rm.asBitmap().load(abs).submit(256, 256).get(12, TimeUnit.SECONDS);
                Bitmap sw = toSoftwareArgb(b);
                if (sw != null) {
                    return sw;
                }
            } catch (Exception ignored) {
            }
            // This is the last source; its exceptions reach the outer catch and become null.
            try (InputStream is = new URL(abs).openStream()) {
                Bitmap b = BitmapFactory.decodeStream(is);
                return toSoftwareArgb(b);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Копия в software-битмапе ARGB_8888 (без конфигурации HARDWARE), пригодная для
     * {@link Canvas#drawBitmap}.
     */
    private static Bitmap toSoftwareArgb(Bitmap src) {
        // Returning null for a null or recycled input lets loadMyAvatarBitmap move on to the next
        // source.
        if (src == null || src.isRecycled()) {
            return null;
        }
        try {
            if (src.getConfig() == Bitmap.Config.ARGB_8888 && !src.isMutable()) {
                Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, false);
                return copy != null ? copy : src;
            }
            // Copying to ARGB_8888 yields a software bitmap that Canvas.drawBitmap can draw onto
            // the software canvas in stampFile; any copy failure gives null.
            return src.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean stampFile(File file, String kind, String displayName, Bitmap avatarOrNull) {
        // Missing files and files under 32 bytes are rejected before any decoding.
        if (!file.exists() || file.length() < 32) return false;
        Bitmap orig = null;
        Bitmap mut = null;
        FileOutputStream fos = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            orig = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (orig == null) return false;
            // Decoded bitmaps are immutable, so the Canvas needs a mutable copy. When the copy is
            // a distinct object the original is recycled at once, lowering peak memory.
            mut = orig.copy(Bitmap.Config.ARGB_8888, true);
            if (mut == null) return false;
            if (orig != mut) {
                orig.recycle();
                orig = null;
            }
            Canvas canvas = new Canvas(mut);
            int w = mut.getWidth();
            int h = mut.getHeight();
            // Sizes follow the shorter side, with floors. On 1000x800: scale = max(28, 33.6) =
            // 33.6, pad ≈ 21.8, avatarD = max(80.6, 88) = 88. On 400x300: scale falls to the floor
            // of 28, pad = 18.2, avatarD = 67.2.
            float scale = Math.max(28f, Math.min(w, h) * 0.042f);
            float pad = scale * 0.65f;
            float avatarD = Math.max(scale * 2.4f, Math.min(w, h) * 0.11f);
            String cap = !TextUtils.isEmpty(displayName) ? displayName.trim() : "Контакт";
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF4FC3F7);
            tp.setTextSize(scale);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
            // The dark shadow keeps the text readable over light areas of the photo.
            tp.setShadowLayer(scale * 0.12f, 0f, scale * 0.06f, 0xFF000000);

            float ax = pad;
            float ay = pad;
            drawAvatarCircle(canvas, avatarOrNull, cap, ax, ay, avatarD);
            float tx = ax + avatarD + pad * 0.55f;
            // The name baseline sits at 62% of the avatar height, beside the circle.
            float ty = ay + avatarD * 0.62f;
            canvas.drawText(cap, tx, ty, tp);

            // Строки статуса — ниже круга аватара.
            ty = tx + scale;
            String title = overlayTitle(kind);
            String line2 = formatStampNow();
            canvas.drawText(title, pad, ty, tp);
            ty += scale * 1.25f;
            canvas.drawText(line2, pad, ty, tp);

            // Opening the stream truncates the file, so from here on the image exists only in the
            // bitmap. It is written back as JPEG at quality 92 whatever its source format was.
            fos = new FileOutputStream(file);
            mut.compress(Bitmap.CompressFormat.JPEG, 92, fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            // Both bitmaps are recycled on every path, including success, so the stamped result
            // survives only in the file. The caller keeps ownership of the avatar bitmap, which is
            // never recycled here.
            if (orig != null && !orig.isRecycled()) {
                orig.recycle();
            }
            if (mut != null && !mut.isRecycled()) {
                mut.recycle();
            }
        }
    }

    /**
     * Draws inside the square of side d at (x, y). It draws either the avatar clipped to a circle
     * with a ring, or a filled circle holding the uppercase first letter.
     */
    private static void drawAvatarCircle(Canvas canvas, Bitmap avatarOrNull, String displayName, float x, float y, float d) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF bounds = new RectF(x, y, x + d, y + d);
        if (avatarOrNull != null && !avatarOrNull.isRecycled()) {
            Path clip = new Path();
            clip.addOval(bounds, Path.Direction.CW);
            // save and restore limit the oval clip to the avatar draw, so later text on the canvas
            // is not clipped.
            canvas.save();
            canvas.clipPath(clip);
            // drawBitmap(Bitmap, null, dst) масштабирует изображение к dst.
            canvas.drawBitmap(avatarOrNull, null, bounds, fill);
            canvas.restore();
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            // The ring is 4% of the diameter, at least 2 px; for d = 88 it is 3.52.
            ring.setStrokeWidth(Math.max(2f, d * 0.04f));
            ring.setColor(0xFFFFFFFF);
            canvas.drawOval(bounds, ring);
            return;
        }
        fill.setColor(0xFF546E7A);
        canvas.drawOval(bounds, fill);
        Paint initP = new Paint(Paint.ANTI_ALIAS_FLAG);
        initP.setColor(0xFFFFFFFF);
        initP.setTextAlign(Paint.Align.CENTER);
        initP.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        initP.setTextSize(d * 0.42f);
        // A name that trims to empty shows "?".
        String ini = displayName.isEmpty() ? "?" : String.valueOf(Character.toUpperCase(displayName.charAt(0)));
        Paint.FontMetrics fm = initP.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean from the circle's
        // center puts the glyph's middle at the center. Example: y = 21.84 and d = 88 give a
        // center of 65.84.
        float baseline = y + d / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(ini, x + d / 2f, baseline, initP);
    }
}
