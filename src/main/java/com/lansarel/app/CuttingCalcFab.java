/*
 * Puts a floating shortcut to the cutting calculator on an activity's content root, but only when
 * the server reports the feature enabled for the group. The shortcut can be dragged and
 * pinch-resized. bind hides any current shortcut and checks for a token, then probes the server on
 * a background thread and posts the result to the main thread, which adds or removes the view.
 * bind, hide and ensureFab find the shortcut by its "CuttingCalcFab" tag rather than holding a
 * reference. Position and size are stored per group in SharedPreferences, restored when the view
 * is built, and a tap with little movement opens CuttingCalcActivity.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Draggable cutting calculator shortcut, only for groups with feature enabled. */
public final class CuttingCalcFab {
  private static final String TAG = "CuttingCalcFab";
  private static final String PREFS = "lansarel_cutting_fab";
  /**
   * A single shared worker thread, so probes from successive bind calls finish in call order; MAIN
   * brings their results back to the UI thread.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private CuttingCalcFab() {}

  public static void bind(AppCompatActivity activity, String groupId) {
    if (activity == null || activity.isFinishing()) return;
    String gid = groupId != null ? groupId.trim() : "";
    if (TextUtils.isEmpty(gid)) {
      hide(activity);
      return;
    }
    ViewGroup decor = activity.findViewById(android.R.id.content);
    if (decor == null) return;
    View old = decor.findViewWithTag("CuttingCalcFab");
    // The previous shortcut is only hidden here, so it does not show while the probe runs;
    // ensureFab or hide removes it later.
    if (old != null) old.setVisibility(View.GONE);
    String token = SessionPrefs.getToken(activity);
    if (TextUtils.isEmpty(token)) {
      hide(activity);
      return;
    }
    final String gidFinal = gid;
    IO.execute(() -> {
      boolean enabled = false;
      try {
        // Any failure, such as a network error, a timeout or bad JSON, counts as disabled.
        enabled = probeEnabled(activity, token, gidFinal);
      } catch (Exception ignored) {
      }
      final boolean show = enabled;
      MAIN.post(() -> {
        // The activity may have finished while the request ran, so nothing is touched then.
        if (activity.isFinishing()) return;
        if (!show) {
          hide(activity);
          return;
        }
        ensureFab(activity, decor, gidFinal);
      });
    });
  }

  public static void hide(Activity activity) {
    if (activity == null) return;
    ViewGroup decor = activity.findViewById(android.R.id.content);
    if (decor == null) return;
    View fab = decor.findViewWithTag("CuttingCalcFab");
    if (fab != null) decor.removeView(fab);
  }

  /**
   * Sends a GET with the encoded token and group id, using an 8 s connect timeout and a 10 s read
   * timeout. The body is read from the error stream when the code is 400 or more. Only a 200 whose
   * JSON has both ok and enabled true returns true, so {"ok":true,"enabled":false} gives false.
   */
  private static boolean probeEnabled(Context ctx, String token, String groupId) throws Exception {
    String base = LansarelApi.workingBase(ctx).replaceAll("/+$", "");
    String url = base + "/api/v1/cutting-calc?token=" + URLEncoder.encode(token, "UTF-8")
        + "&groupId=" + URLEncoder.encode(groupId, "UTF-8");
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(8000);
    conn.setReadTimeout(10000);
    conn.setRequestMethod("GET");
    StringBuilder sb = new StringBuilder();
    int code;
    try {
      code = conn.getResponseCode();
      BufferedReader br = new BufferedReader(new InputStreamReader(
          code >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8));
      try {
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
      } finally {
        br.close();
      }
    } finally {
      conn.disconnect();
    }
    if (code != 200) return false;
    JSONObject o = new JSONObject(sb.toString());
    return o.optBoolean("ok", false) && o.optBoolean("enabled", false);
  }

  private static void ensureFab(AppCompatActivity activity, ViewGroup decor, String groupId) {
    // Removing any earlier view keeps exactly one tagged shortcut on the root.
    View old = decor.findViewWithTag("CuttingCalcFab");
    if (old != null) decor.removeView(old);
    FrameLayout fab = new FrameLayout(activity);
    fab.setTag("CuttingCalcFab");
    fab.setClickable(true);
    fab.setFocusable(true);
    fab.setElevation(dp(activity, 8));
    fab.setBackgroundColor(Color.parseColor("#E61A2430"));
    int pad = dp(activity, 6);
    fab.setPadding(pad, pad, pad, pad);

    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.drawable.ic_cutting_calc_photo);
    icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
    FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(dp(activity, 40), dp(activity, 40),
        android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP);
    fab.addView(icon, ilp);

    TextView label = new TextView(activity);
    label.setText(R.string.cutting_calc_fab);
    label.setTextColor(0xFFFFFFFF);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    label.setGravity(android.view.Gravity.CENTER);
    label.setMaxLines(2);
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM);
    fab.addView(label, tlp);

    SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The saved scale is clamped to 0.7–1.8 and applied to a 92×78 dp base; a scale of 1.5 gives
    // 138×117 dp.
    float scale = sp.getFloat("scale_" + groupId, 1f);
    if (scale < 0.7f) scale = 0.7f;
    if (scale > 1.8f) scale = 1.8f;
    int baseW = dp(activity, 92);
    int baseH = dp(activity, 78);
    int w = Math.round(baseW * scale);
    int h = Math.round(baseH * scale);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
    // -1 means no saved position. A saved X/Y from a drag becomes top-left margins; otherwise the
    // shortcut sits bottom-end, 120 dp up and 14 dp in.
    float savedX = sp.getFloat("x_" + groupId, -1f);
    float savedY = sp.getFloat("y_" + groupId, -1f);
    if (savedX >= 0 && savedY >= 0) {
      lp.leftMargin = Math.round(savedX);
      lp.topMargin = Math.round(savedY);
      lp.gravity = android.view.Gravity.START | android.view.Gravity.TOP;
    } else {
      lp.gravity = android.view.Gravity.END | android.view.Gravity.BOTTOM;
      lp.bottomMargin = dp(activity, 120);
      lp.setMarginEnd(dp(activity, 14));
    }
    decor.addView(fab, lp);

    // One-element arrays let the listener lambdas change state. lastXY holds the previous pointer,
    // downXY the press point, and moved the summed path length.
    final float[] lastXY = new float[2];
    final float[] downXY = new float[2];
    final float[] moved = new float[1];
    final float[] curScale = new float[] { scale };
    // Tap tolerance of 12 dp in pixels, for example 36 px at density 3.
    final float slop = activity.getResources().getDisplayMetrics().density * 12f;

    ScaleGestureDetector pinch = new ScaleGestureDetector(activity,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector det) {
            // The factor compounds across events and is clamped to the same range. Width and
            // height are recomputed from the base size each time, so rounding does not build up.
            curScale[0] *= det.getScaleFactor();
            if (curScale[0] < 0.7f) curScale[0] = 0.7f;
            if (curScale[0] > 1.8f) curScale[0] = 1.8f;
            ViewGroup.LayoutParams nlp = fab.getLayoutParams();
            nlp.width = Math.round(baseW * curScale[0]);
            nlp.height = Math.round(baseH * curScale[0]);
            fab.setLayoutParams(nlp);
            return true;
          }
        });

    fab.setOnTouchListener((v, ev) -> {
      pinch.onTouchEvent(ev);
      // During a pinch, moved is set far above slop so the release is not taken as a tap. NaN in
      // lastXY makes the next move re-anchor instead of jumping.
      if (pinch.isInProgress()) {
        moved[0] = 999f;
        lastXY[0] = Float.NaN;
        return true;
      }
      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          lastXY[0] = ev.getRawX();
          lastXY[1] = ev.getRawY();
          downXY[0] = ev.getRawX();
          downXY[1] = ev.getRawY();
          moved[0] = 0;
          // Raises the shortcut above its sibling views while it is touched.
          v.bringToFront();
          return true;
        case MotionEvent.ACTION_MOVE:
          if (Float.isNaN(lastXY[0])) {
            lastXY[0] = ev.getRawX();
            lastXY[1] = ev.getRawY();
            return true;
          }
          // Deltas use raw screen coordinates, so moving the view under the finger does not skew
          // the next reading.
          float dx = ev.getRawX() - lastXY[0];
          float dy = ev.getRawY() - lastXY[1];
          moved[0] += Math.abs(dx) + Math.abs(dy);
          v.setX(v.getX() + dx);
          v.setY(v.getY() + dy);
          lastXY[0] = ev.getRawX();
          lastXY[1] = ev.getRawY();
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // Position and scale are saved on every release, taps included; apply writes in the
          // background.
          try {
            SharedPreferences.Editor ed = sp.edit();
            ed.putFloat("x_" + groupId, v.getX());
            ed.putFloat("y_" + groupId, v.getY());
            ed.putFloat("scale_" + groupId, curScale[0]);
            ed.apply();
          } catch (Exception ignored) {
          }
          // A tap needs both the total path and the net distance from the press point to stay
          // under slop.
          float dup = Math.abs(ev.getRawX() - downXY[0]) + Math.abs(ev.getRawY() - downXY[1]);
          if (moved[0] < slop && dup < slop) {
            CuttingCalcActivity.open(activity, groupId);
          }
          return true;
        default:
          return false;
      }
    });
  }

  /**
   * Converts dp to pixels with rounding, so 92 dp at density 2.75 gives 253 px.
   */
  private static int dp(Context ctx, int v) {
    return Math.round(v * ctx.getResources().getDisplayMetrics().density);
  }
}
