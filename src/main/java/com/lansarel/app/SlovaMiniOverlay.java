/*
 * Shows a small draggable status card over an activity's content view for the word game served by
 * the app's backend, and opens the full game in a fullscreen WebView dialog when the card is
 * tapped. bind starts a four-second main-thread tick; each tick calls refreshAsync, which fetches
 * the current mini game on a new thread and posts the result back to fill the card through views
 * looked up by tag. Per-activity state lives in three static weak maps: the scheduled tick, the
 * game id last shown, and the open large dialog. Image save, forward and share actions come from
 * page JavaScript and run their downloads one at a time on a single-thread executor. unbind should
 * be called when the host activity goes away, so that its tick and dialog are stopped.
 */
package com.lansarel.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Плавающее мини‑окошко «LansarelWords» поверх содержимого активности.
 */
public final class SlovaMiniOverlay {

  private static final String TAG = "SlovaMiniOverlay";
  /**
   * Main-looper handler used for the refresh tick and for every hop back to the UI thread from
   * worker threads, the executor and JavaScript callbacks.
   */
  private static final Handler HANDLER = new Handler(Looper.getMainLooper());
  /**
   * Holds the one live refresh Runnable per activity; a tick only reschedules itself while it is
   * still the value stored here.
   */
  private static final WeakHashMap<Activity, Runnable> TICKS = new WeakHashMap<>();
  /**
   * Game id last shown on the card for each activity. An empty value, as set by closeMini, makes
   * openLarge load the general page instead of a specific game.
   */
  private static final WeakHashMap<Activity, String> GAME_IDS = new WeakHashMap<>();
  /**
   * The fullscreen game dialog currently open for each activity, so that a second tap does not
   * stack another one and unbind can dismiss it.
   */
  private static final WeakHashMap<Activity, Dialog> LARGE = new WeakHashMap<>();

  private SlovaMiniOverlay() {}

  /**
   * Must run on the main thread because it touches views. Any previous tick is cancelled first, so
   * calling bind twice leaves one loop, not two. The card is hidden for the listed full-screen
   * media and call activities, when there is no session token, or when the add-on package is
   * absent.
   */
  public static void bind(Activity activity) {
    if (activity == null || activity.isFinishing()) return;
    stopTick(activity);
    if (shouldSkip(activity)) {
      hide(activity);
      return;
    }
    String token = SessionPrefs.getToken(activity);
    if (token == null || token.isEmpty()) {
      hide(activity);
      return;
    }
    if (!isWordsAddonInstalled(activity)) {
      hide(activity);
      return;
    }
    // Creates the hidden card now, so that the first tick only has to fill it in.
    ensureMini(activity);
    Runnable tick =
        new Runnable() {
          @Override
          public void run() {
            refreshAsync(activity);
            // The refresh is started before this check, so a finishing activity still gets one
            // last refreshAsync, which returns early on its own isFinishing test.
            if (activity.isFinishing()) return;
            // Identity check: once stopTick or a later bind replaces the map entry, this older
            // Runnable stops rescheduling itself even if one post of it is still queued.
            if (TICKS.get(activity) == this) {
              HANDLER.postDelayed(this, 4000L);
            }
          }
        };
    TICKS.put(activity, tick);
    HANDLER.post(tick);
  }

  /**
   * Fuller teardown than hide: it cancels the tick, dismisses any open large dialog, and removes
   * the card view from the hierarchy, so the next bind builds it again.
   */
  public static void unbind(Activity activity) {
    if (activity == null) return;
    stopTick(activity);
    // Removing the dialog from the map before dismissing means its dismiss listener finds nothing
    // left to remove.
    Dialog d = LARGE.remove(activity);
    if (d != null) {
      try {
        d.dismiss();
      } catch (Exception ignored) {}
    }
    GAME_IDS.remove(activity);
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    if (root == null) return;
    // findViewWithTag also searches descendants, so the card is found even when it is not a direct
    // child of the content view.
    View ov = root.findViewWithTag("SlovaMiniOverlay");
    if (ov != null) {
      ViewGroup parent = (ViewGroup) ov.getParent();
      if (parent != null) parent.removeView(ov);
    }
  }

  /**
   * Only makes the card GONE and forgets the game id; the view and the tick stay in place, so a
   * later refresh that finds a game shows the card again.
   */
  public static void hide(Activity activity) {
    if (activity == null) return;
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    if (root == null) return;
    View ov = root.findViewWithTag("SlovaMiniOverlay");
    if (ov != null) ov.setVisibility(View.GONE);
    GAME_IDS.remove(activity);
  }

  /**
   * Removes the stored tick and also any pending post of it from the handler.
   */
  private static void stopTick(Activity activity) {
    if (activity == null) return;
    Runnable r = TICKS.remove(activity);
    if (r != null) HANDLER.removeCallbacks(r);
  }

  /**
   * Activities where the card is never shown; bind hides it there and starts no tick.
   */
  private static boolean shouldSkip(Activity a) {
    return a instanceof VoiceCallActivity
        || a instanceof VideoCallActivity
        || a instanceof ChatMediaViewerActivity
        || a instanceof ChatCameraVideoActivity
        || a instanceof VideoChannelPlayerActivity
        || a instanceof VideoPosterPickerActivity
        || a instanceof MirrorActivity
        || a instanceof RadioNannyActivity;
  }

  /**
   * Uses getPackageInfo's NameNotFoundException as the presence test for the add-on package.
   */
  private static boolean isWordsAddonInstalled(Activity a) {
    try {
      a.getPackageManager().getPackageInfo("com.lansarel.words", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Idempotent: the tag lookup returns early when a card already exists, so ticks can call this
   * every four seconds without adding duplicates.
   */
  private static void ensureMini(Activity host) {
    ViewGroup root = (ViewGroup) host.findViewById(android.R.id.content);
    if (root == null) return;
    FrameLayout ov = (FrameLayout) root.findViewWithTag("SlovaMiniOverlay");
    if (ov != null) return;

    ov = new FrameLayout(host);
    ov.setTag("SlovaMiniOverlay");
    ov.setBackgroundColor(Color.parseColor("#F01A2430"));
    ov.setPadding(dp(host, 10), dp(host, 8), dp(host, 10), dp(host, 8));
    // Starts GONE; only a refresh that receives a game id makes it VISIBLE.
    ov.setVisibility(View.GONE);

    // dp converts density-independent units to pixels, for example 176 dp at density 2.75 gives
    // Math.round(484.0) = 484 px, as the fixed card width.
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(dp(host, 176), ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.BOTTOM | Gravity.END;
    lp.setMargins(dp(host, 12), dp(host, 12), dp(host, 12), dp(host, 120));
    ov.setLayoutParams(lp);

    final FrameLayout overlay = ov;

    LinearLayout col = new LinearLayout(host);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);

    ImageView close = new ImageView(host);
    FrameLayout.LayoutParams clp =
        new FrameLayout.LayoutParams(dp(host, 28), dp(host, 28));
    clp.gravity = Gravity.END | Gravity.TOP;
    close.setLayoutParams(clp);
    close.setPadding(dp(host, 2), dp(host, 2), dp(host, 2), dp(host, 2));
    try {
      // getIdentifier returns 0 when no drawable has that name, and that case falls back to the
      // system close icon.
      int rid = host.getResources().getIdentifier("ic_btn_close_photo", "drawable", host.getPackageName());
      if (rid != 0) close.setImageResource(rid);
      else close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    } catch (Exception e) {
      close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    }
    close.setOnClickListener(v -> closeMini(host));

    TextView title = new TextView(host);
    title.setText("LansarelWords");
    title.setTextColor(Color.WHITE);
    title.setTextSize(12f);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    // The right padding keeps the centred title clear of the close button, which sits in the
    // top-right corner of the same frame.
    title.setPadding(0, dp(host, 4), dp(host, 24), 0);

    LinearLayout lastRow = new LinearLayout(host);
    lastRow.setOrientation(LinearLayout.HORIZONTAL);
    lastRow.setGravity(Gravity.CENTER_VERTICAL);
    lastRow.setPadding(0, dp(host, 4), 0, dp(host, 2));

    ImageView lastImg = new ImageView(host);
    // The four tags set here (slLastImg, slLastWord, slTurnAv, slTurn) are the keys refreshAsync
    // uses to find these views again, so they must stay in step.
    lastImg.setTag("slLastImg");
    LinearLayout.LayoutParams ilp =
        new LinearLayout.LayoutParams(dp(host, 44), dp(host, 44));
    lastImg.setLayoutParams(ilp);
    lastImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    try {
      int rid = host.getResources().getIdentifier("ic_slova_splash", "drawable", host.getPackageName());
      if (rid != 0) lastImg.setImageResource(rid);
      else lastImg.setBackgroundColor(Color.parseColor("#334155"));
    } catch (Exception e) {
      lastImg.setBackgroundColor(Color.parseColor("#334155"));
    }

    TextView lastWord = new TextView(host);
    lastWord.setTag("slLastWord");
    lastWord.setText("—");
    lastWord.setTextColor(Color.parseColor("#E3F2FD"));
    lastWord.setTextSize(12f);
    lastWord.setTypeface(Typeface.DEFAULT_BOLD);
    lastWord.setPadding(dp(host, 6), 0, 0, 0);
    lastWord.setMaxLines(2);
    lastRow.addView(lastImg);
    lastRow.addView(lastWord);

    LinearLayout turnRow = new LinearLayout(host);
    turnRow.setOrientation(LinearLayout.HORIZONTAL);
    turnRow.setGravity(Gravity.CENTER_VERTICAL);
    ImageView turnAv = new ImageView(host);
    turnAv.setTag("slTurnAv");
    LinearLayout.LayoutParams tal =
        new LinearLayout.LayoutParams(dp(host, 22), dp(host, 22));
    turnAv.setLayoutParams(tal);
    turnAv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    turnAv.setBackgroundColor(Color.parseColor("#334155"));

    TextView turn = new TextView(host);
    turn.setTag("slTurn");
    turn.setText("Ход: …");
    turn.setTextColor(Color.parseColor("#81C784"));
    turn.setTextSize(10f);
    turn.setPadding(dp(host, 6), 0, 0, 0);
    turn.setMaxLines(3);
    turnRow.addView(turnAv);
    turnRow.addView(turn);

    col.addView(title);
    col.addView(lastRow);
    col.addView(turnRow);
    // The close button is added after the column, so the FrameLayout draws it on top of the title
    // area.
    overlay.addView(col);
    overlay.addView(close);

    // down[0..1]: touch offset from the view origin, down[2]: accumulated drag distance
    final float[] down = new float[3];
    // Drag and tap are handled together. DOWN records the finger's offset inside the card, MOVE
    // positions the card so that offset is kept and adds each step's x and y movement to a running
    // total, and UP counts as a tap only when that total stays under 12 pixels.
    overlay.setOnTouchListener(
        (vv, ev) -> {
          switch (ev.getActionMasked()) {
            // Returning true on DOWN is needed to receive the later MOVE and UP events of the same
            // gesture.
            case MotionEvent.ACTION_DOWN:
              down[0] = ev.getRawX() - vv.getX();
              down[1] = ev.getRawY() - vv.getY();
              down[2] = 0;
              return true;
            case MotionEvent.ACTION_MOVE:
              {
                float nx = ev.getRawX() - down[0];
                float ny = ev.getRawY() - down[1];
                // Example: a move that shifts the card 5 px in x and 3 px in y adds 8. A single
                // such step still counts as a tap on release, but a second one brings the total to
                // 16, so the release is treated as the end of a drag.
                down[2] += Math.abs(nx - vv.getX()) + Math.abs(ny - vv.getY());
                vv.setX(nx);
                vv.setY(ny);
                return true;
              }
            case MotionEvent.ACTION_UP:
              // The threshold is in raw pixels, not dp, so the allowed jitter is smaller in
              // physical size on denser screens.
              if (down[2] < 12) openLarge(host);
              return true;
            default:
              return false;
          }
        });

    // The card is added as the last child of the content view, so it draws above the activity's
    // own layout.
    root.addView(overlay);
  }

  /**
   * Hides the card at once and tells the server on a background thread that the mini card was
   * closed. Later ticks show it again only if the server still reports a mini game.
   */
  private static void closeMini(Activity host) {
    // Stores an empty id rather than removing the key, so a tap before the next refresh opens the
    // general words page.
    GAME_IDS.put(host, "");
    ViewGroup root = (ViewGroup) host.findViewById(android.R.id.content);
    if (root != null) {
      View ov = root.findViewWithTag("SlovaMiniOverlay");
      if (ov != null) ov.setVisibility(View.GONE);
    }
    String token = SessionPrefs.getToken(host);
    if (token == null || token.isEmpty()) return;
    // The thread holds only a weak reference, so a slow request does not keep a destroyed activity
    // alive.
    WeakReference<Activity> ref = new WeakReference<>(host);
    new Thread(
            () -> {
              try {
                Activity a = ref.get();
                if (a == null) return;
                String base = LansarelApi.workingBase(a);
                if (base == null || base.isEmpty()) base = LansarelApi.publicBaseUrl(a);
                URL url = new URL(trimSlash(base) + "/api/v1/slova/mini-close");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // The JSON body is built by string concatenation, and double quotes are stripped
                // from the token so that they cannot end the JSON string early.
                String body = "{\"token\":\"" + token.replace("\"", "") + "\"}";
                try (OutputStream os = c.getOutputStream()) {
                  os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes HttpURLConnection actually send the request; the
                // result itself is ignored, as are all failures.
                c.getResponseCode();
              } catch (Exception ignored) {
              }
            })
        .start();
  }

  /**
   * Builds the page URL from the session token, the server base and the stored game id, then shows
   * it in a fullscreen dialog whose WebView has JavaScript and DOM storage enabled.
   */
  private static void openLarge(Activity act) {
    Dialog old = LARGE.get(act);
    // A dialog that is still showing for this activity blocks a second one; a dismissed one was
    // already removed from the map by its listener.
    if (old != null && old.isShowing()) return;
    String token = SessionPrefs.getToken(act);
    if (token == null || token.isEmpty()) return;
    String base = LansarelApi.workingBase(act);
    if (base == null || base.isEmpty()) base = LansarelApi.publicBaseUrl(act);
    String gameId = GAME_IDS.get(act);
    String url;
    // With a known game the embedded single-game page is loaded; otherwise the general words page
    // is loaded, with the base passed as a query parameter.
    if (gameId != null && !gameId.isEmpty()) {
      url =
          trimSlash(base)
              + "/slova.html?embed=1&token="
              + Uri.encode(token)
              + "&gameId="
              + Uri.encode(gameId)
              + "&client=android&v=20261124_share2";
    } else {
      url =
          trimSlash(base)
              + "/words.html?token="
              + Uri.encode(token)
              + "&base="
              + Uri.encode(trimSlash(base));
    }

    Dialog d = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    WebView wv = new WebView(act);
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    final String pageBase = trimSlash(base);
    // Links to the same scheme, host and port as the server base stay inside the WebView. Other
    // http or https links open in an external app through ACTION_VIEW, and links with any other
    // scheme are dropped.
    wv.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String target) {
            if (sameSlovaOrigin(target, pageBase)) return false;
            Uri t = Uri.parse(target);
            String scheme = t.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
              try {
                act.startActivity(new Intent(Intent.ACTION_VIEW, t));
              } catch (Exception ignored) {
              }
            }
            // Returning true tells the WebView not to load the URL itself, for both the external
            // and the dropped cases.
            return true;
          }
        });
    // WebView calls JavaScript interface methods on a background thread, so each method only posts
    // its work to the main-thread handler, where dialogs, toasts and startActivity are used.
    wv.addJavascriptInterface(
      new Object() {
        @JavascriptInterface
        public void closeLarge() {
          // Looks the dialog up in the map at call time instead of capturing d, so calls that
          // arrive after it was dismissed do nothing.
          HANDLER.post(
            () -> {
              Dialog cur = LARGE.get(act);
              if (cur != null) try {cur.dismiss();} catch (Exception ignored) {}
            });
        }
        @JavascriptInterface
        public void saveImage(String imageUrl, String fileName) {
          HANDLER.post(() -> saveSlovaImage(act, imageUrl, fileName));
        }
        @JavascriptInterface
        public void forwardImage(String imageUrl, String fileName) {
          HANDLER.post(() -> forwardSlovaToLansarel(act, imageUrl, fileName));
        }
        @JavascriptInterface
        public void forwardMessenger(String imageUrl, String fileName) {
          HANDLER.post(() -> shareSlovaImage(act, imageUrl, fileName, "Переслать в мессенджер"));
        }
      },
      "LansarelSlova");
    // The same save and forward methods, without closeLarge, are exposed under a second name as
    // well, so pages that use either object name reach the same native code.
    wv.addJavascriptInterface(
      new Object() {
        @JavascriptInterface
        public void saveImage(String imageUrl, String fileName) {
          HANDLER.post(() -> saveSlovaImage(act, imageUrl, fileName));
        }
        @JavascriptInterface
        public void forwardImage(String imageUrl, String fileName) {
          HANDLER.post(() -> forwardSlovaToLansarel(act, imageUrl, fileName));
        }
        @JavascriptInterface
        public void forwardMessenger(String imageUrl, String fileName) {
          HANDLER.post(() -> shareSlovaImage(act, imageUrl, fileName, "Переслать в мессенджер"));
        }
      },
      "LansarelWordsNative");
    wv.loadUrl(url);
    d.setContentView(wv);
    Window w = d.getWindow();
    if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Clears the map entry on every dismissal, whether it comes from the back key, closeLarge or
    // unbind, so the next tap can open a fresh dialog.
    d.setOnDismissListener(dialog -> LARGE.remove(act));
    LARGE.put(act, d);
    d.show();
  }

  /**
   * Runs on the main thread from the tick. It repeats the token and add-on checks, then performs
   * two sequential GET requests on a new thread: my-games supplies the current mini game id, and
   * state supplies that game's details. Any parse or network failure leaves the card as it was.
   */
  private static void refreshAsync(Activity host) {
    if (host.isFinishing()) return;
    String token = SessionPrefs.getToken(host);
    if (token == null || token.isEmpty()) {
      hide(host);
      return;
    }
    if (!isWordsAddonInstalled(host)) {
      hide(host);
      return;
    }
    // Re-creates the card when something removed it, for example after unbind followed by a new
    // bind.
    ensureMini(host);
    WeakReference<Activity> ref = new WeakReference<>(host);
    new Thread(
            () -> {
              try {
                Activity act = ref.get();
                if (act == null || act.isFinishing()) return;
                String base = LansarelApi.workingBase(act);
                if (base == null || base.isEmpty()) base = LansarelApi.publicBaseUrl(act);
                URL url =
                    new URL(
                        trimSlash(base)
                            + "/api/v1/slova/my-games?token="
                            + Uri.encode(token));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestMethod("GET");
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br =
                    new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                  String line;
                  while ((line = br.readLine()) != null) sb.append(line);
                }
                JSONObject json = new JSONObject(sb.toString());
                // A reply without ok set to true leaves the card and the stored id unchanged.
                if (!json.optBoolean("ok", false)) return;
                String miniGameId = json.optString("miniGameId", "");
                // No current mini game means the card is hidden and the stored id cleared; hide
                // runs on the main thread through the handler.
                if (miniGameId == null || miniGameId.isEmpty()) {
                  HANDLER.post(
                      () -> {
                        Activity a = ref.get();
                        if (a != null) hide(a);
                      });
                  return;
                }
                // The second request is only made when the first one produced a game id, and that
                // id is passed to the state call.
                String stateUrl =
                    trimSlash(base)
                        + "/api/v1/slova/state?token="
                        + Uri.encode(token)
                        + "&gameId="
                        + Uri.encode(miniGameId);
                HttpURLConnection c2 = (HttpURLConnection) new URL(stateUrl).openConnection();
                c2.setConnectTimeout(8000);
                c2.setReadTimeout(8000);
                c2.setRequestMethod("GET");
                sb = new StringBuilder();
                try (BufferedReader br =
                    new BufferedReader(
                        new InputStreamReader(c2.getInputStream(), StandardCharsets.UTF_8))) {
                  String line;
                  while ((line = br.readLine()) != null) sb.append(line);
                }
                json = new JSONObject(sb.toString());
                if (!json.optBoolean("ok", false)) return;
                JSONObject g = json.optJSONObject("game");
                final String turnLine;
                final int tc;
                final String last;
                final String lastImg;
                final String turnAv;
                if (g == null) {
                  turnLine = "Ход: …";
                  tc = Color.parseColor("#81C784");
                  last = "—";
                  lastImg = "";
                  turnAv = "";
                } else {
                  String need = g.optString("needLetter", "");
                  int total = g.optInt("total", 0);
                  // turnIsMine defaults to true, so a reply without the flag is shown as the
                  // user's own turn.
                  boolean mine = g.optBoolean("turnIsMine", true);
                  String who = "";
                  // total of zero or less is treated as anyone's move and shows the user's own
                  // avatar. Otherwise the user's turn prefers meAvatarUrl, and another player's
                  // turn uses turnAvatarUrl.
                  if (total <= 0) {
                    who = "любой";
                    turnAv = g.optString("meAvatarUrl", "");
                  } else if (mine) {
                    who = "Ваш ход";
                    turnAv = g.optString("meAvatarUrl", g.optString("turnAvatarUrl", ""));
                  } else {
                    String tn = g.optString("turnName", "Игрок");
                    // names that look like phone numbers are not shown
                    if (tn.matches(".*\\d{6,}.*")) tn = "Игрок";
                    who = tn;
                    turnAv = g.optString("turnAvatarUrl", "");
                  }
                  // Example: needLetter "a", total 3, turnIsMine false, turnName "Player" gives
                  // "Ход: Player · с «A»" in the second colour; with turnIsMine true it gives "Ваш
                  // ход · с «A»" in the first colour.
                  String lab;
                  if (total <= 0) {
                    lab = "Ход: " + who + (need.isEmpty() ? "" : " · с «" + need.toUpperCase() + "»");
                    tc = Color.parseColor("#81C784");
                  } else if (mine) {
                    lab = "Ваш ход" + (need.isEmpty() ? "" : " · с «" + need.toUpperCase() + "»");
                    tc = Color.parseColor("#81C784");
                  } else {
                    lab = "Ход: " + who + (need.isEmpty() ? "" : " · с «" + need.toUpperCase() + "»");
                    tc = Color.parseColor("#FFCC80");
                  }
                  turnLine = lab;
                  String lw = g.optString("lastWord", "—");
                  last = lw;
                  lastImg = g.optString("lastImageUrl", "");
                }
                // Copies into final locals so the main-thread lambda can capture them.
                final String baseF = trimSlash(base);
                final String tlF = turnLine;
                final int tcF = tc;
                final String lastF = last;
                final String lastImgF = lastImg;
                final String turnAvF = turnAv;
                HANDLER.post(
                    () -> {
                      Activity a = ref.get();
                      if (a == null || a.isFinishing()) return;
                      // The game id is stored only here, after a successful state reply, and it is
                      // the id openLarge uses on the next tap.
                      GAME_IDS.put(a, miniGameId);
                      ViewGroup r = (ViewGroup) a.findViewById(android.R.id.content);
                      if (r == null) return;
                      FrameLayout o = (FrameLayout) r.findViewWithTag("SlovaMiniOverlay");
                      if (o == null) return;
                      o.setVisibility(View.VISIBLE);
                      TextView t = (TextView) o.findViewWithTag("slTurn");
                      TextView lw = (TextView) o.findViewWithTag("slLastWord");
                      ImageView li = (ImageView) o.findViewWithTag("slLastImg");
                      ImageView ta = (ImageView) o.findViewWithTag("slTurnAv");
                      if (t != null) {
                        t.setText(tlF);
                        t.setTextColor(tcF);
                      }
                      if (lw != null) lw.setText(lastF == null || lastF.isEmpty() ? "—" : lastF);
                      if (li != null && lastImgF != null && !lastImgF.isEmpty()) {
                        // Paths not starting with "http" are treated as relative to the server,
                        // for example "/img/a.jpg" becomes base + "/img/a.jpg".
                        String u =
                            lastImgF.startsWith("http") ? lastImgF : baseF + lastImgF;
                        Glide.with(a).load(u).centerCrop().into(li);
                      }
                      if (ta != null) {
                        if (turnAvF != null && !turnAvF.isEmpty()) {
                          String u =
                              turnAvF.startsWith("http") ? turnAvF : baseF + turnAvF;
                          Glide.with(a).load(u).circleCrop().into(ta);
                        } else {
                          // With no avatar URL, any previous image is cleared and the placeholder
                          // background is restored, so an old player's picture does not stay.
                          ta.setImageDrawable(null);
                          ta.setBackgroundColor(Color.parseColor("#334155"));
                        }
                      }
                    });
              } catch (Exception ignored) {
              }
            })
        .start();
  }

  /**
   * One worker thread for all save, forward and share jobs, so they run one after another in call
   * order. This also keeps two jobs from writing the same cache file at the same moment.
   */
  private static final ExecutorService SHARE_IO = Executors.newSingleThreadExecutor();

  /**
   * Downloads the image into app cache, then copies it into the public Downloads collection. If
   * either step throws, it hands the same URL to the system DownloadManager instead.
   */
  private static void saveSlovaImage(Activity host, String url, String fileName) {
    if (host.isFinishing() || TextUtils.isEmpty(url)) {
      Toast.makeText(host, "Нет картинки", Toast.LENGTH_SHORT).show();
      return;
    }
    String src = url.trim();
    String name = sanitizeSlovaName(fileName);
    Toast.makeText(host, "Сохранение…", Toast.LENGTH_SHORT).show();
    SHARE_IO.execute(
        () -> {
          try {
            // The temporary file is deleted first so that a leftover file from an earlier run
            // cannot pass the empty-download check.
            File dir = new File(host.getCacheDir(), "slova_save");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File tmp = new File(dir, name);
            if (tmp.exists()) tmp.delete();
            downloadSlovaToFile(src, tmp);
            saveSlovaToDownloads(host, tmp, name);
            HANDLER.post(
                () ->
                    Toast.makeText(
                            host,
                            "Сохранено в Загрузки: " + name,
                            Toast.LENGTH_LONG)
                        .show());
          } catch (Exception e) {
            // fall back to the system DownloadManager
            HANDLER.post(
                () -> {
                  try {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(src));
                    req.setTitle(name);
                    req.setDescription("LansarelWords");
                    req.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    DownloadManager dm =
                        (DownloadManager) host.getSystemService(Activity.DOWNLOAD_SERVICE);
                    // The original error message is reused when DownloadManager is unavailable, so
                    // the toast still explains the first failure.
                    if (dm == null) {
                      throw new IllegalStateException(
                          e.getMessage() != null ? e.getMessage() : "DownloadManager недоступен");
                    }
                    dm.enqueue(req);
                    Toast.makeText(host, "Скачивание: " + name, Toast.LENGTH_SHORT).show();
                  } catch (Exception e2) {
                    Toast.makeText(
                            host,
                            e2.getMessage() != null
                                ? e2.getMessage()
                                : "Не удалось скачать",
                            Toast.LENGTH_LONG)
                        .show();
                  }
                });
          }
        });
  }

  /**
   * On Android 10 and later the file is written through MediaStore into the Downloads collection;
   * on older versions it is copied into the public Downloads directory and the media scanner is
   * notified.
   */
  private static void saveSlovaToDownloads(Activity host, File tmp, String name) throws Exception {
    String mime = mimeOfSlova(name);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      // IS_PENDING 1 keeps the entry hidden from other apps while bytes are written; it is set
      // back to 0 only after the copy succeeds.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      ContentResolver resolver = host.getContentResolver();
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IllegalStateException("MediaStore insert failed");
      try {
        try (InputStream in = new FileInputStream(tmp);
            OutputStream out = resolver.openOutputStream(uri)) {
          if (out == null) throw new IllegalStateException("openOutputStream null");
          copySlovaStream(in, out);
        }
      } catch (Exception e) {
        // A failed copy deletes the half-created MediaStore row before the error is rethrown, so
        // no empty entry is left in Downloads.
        try {
          resolver.delete(uri, null, null);
        } catch (Exception ignored) {}
        throw e;
      }
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
      return;
    }
    // An existing file with the same name in Downloads is overwritten by the FileOutputStream.
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    File dest = new File(dir, name);
    try (InputStream in = new FileInputStream(tmp);
        OutputStream out = new FileOutputStream(dest)) {
      copySlovaStream(in, out);
    }
    // The broadcast asks the media scanner to index the new file so that it appears in gallery and
    // download apps.
    Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    scan.setData(Uri.fromFile(dest));
    host.sendBroadcast(scan);
  }

  /**
   * Forwards the image inside the messenger. Hosts that are not an AppCompatActivity fall back to
   * the system share sheet, a missing token shows a login toast, and otherwise contacts and groups
   * are fetched on the worker before the picker dialog opens.
   */
  private static void forwardSlovaToLansarel(Activity host, String url, String fileName) {
    if (host.isFinishing() || TextUtils.isEmpty(url)) {
      Toast.makeText(host, "Нет картинки", Toast.LENGTH_SHORT).show();
      return;
    }
    if (!(host instanceof AppCompatActivity)) {
      shareSlovaImage(host, url, fileName, "Переслать");
      return;
    }
    final AppCompatActivity act = (AppCompatActivity) host;
    final String src = url.trim();
    final String name = sanitizeSlovaName(fileName);
    final String token = SessionPrefs.getToken(act);
    if (TextUtils.isEmpty(token)) {
      Toast.makeText(act, R.string.chat_need_login, Toast.LENGTH_SHORT).show();
      return;
    }
    Toast.makeText(act, "Получатели…", Toast.LENGTH_SHORT).show();
    SHARE_IO.execute(
        () -> {
          try {
            // Network work runs off the main thread; a null contacts list becomes an empty list,
            // which the dialog then reports as having no recipients.
            LansarelApi.ContactsFetchResult res = LansarelApi.fetchContacts(act, token);
            List<ContactItem> rows = res.contacts != null ? res.contacts : new ArrayList<>();
            List<ContactItem> items =
                LansarelForwardRecipients.mergeContactsAndGroups(act, rows, null);
            HANDLER.post(
                () -> {
                  if (act.isFinishing()) return;
                  showSlovaForwardDialog(act, token, items, src, name);
                });
          } catch (Exception e) {
            final String msg = e.getMessage() != null ? e.getMessage() : "network";
            HANDLER.post(
                () ->
                    Toast.makeText(act, act.getString(R.string.forward_network_error, msg), Toast.LENGTH_LONG)
                        .show());
          }
        });
  }

  /**
   * Shows a searchable multi-select list of recipients. Send needs at least one pick, closes the
   * dialog, and queues the upload on the worker.
   */
  private static void showSlovaForwardDialog(
      AppCompatActivity act, String token, List<ContactItem> items, String src, String name) {
    if (items.isEmpty()) {
      Toast.makeText(act, R.string.chat_no_contacts_to_send, Toast.LENGTH_SHORT).show();
      return;
    }
    View dv = act.getLayoutInflater().inflate(R.layout.dialog_forward_recipients, null);
    RecyclerView rv = dv.findViewById(R.id.rv_forward);
    rv.setLayoutManager(new LinearLayoutManager(act));
    ForwardPickAdapter ad = new ForwardPickAdapter(items);
    rv.setAdapter(ad);
    LansarelForwardDialogSearch.bind(dv, ad);
    Button send = dv.findViewById(R.id.btn_forward_send);
    final AlertDialog dlg =
        new AlertDialog.Builder(act)
            .setTitle(R.string.media_forward)
            .setView(dv)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    send.setOnClickListener(
        x -> {
          // The selection is read when Send is pressed and copied, so the worker sees a fixed list
          // even if the adapter changes afterwards.
          List<ContactItem> picked = ad.getSelectedContacts();
          if (picked.isEmpty()) {
            Toast.makeText(act, R.string.forward_select_at_least_one, Toast.LENGTH_SHORT).show();
            return;
          }
          dlg.dismiss();
          Toast.makeText(act, R.string.media_viewer_saving, Toast.LENGTH_SHORT).show();
          List<ContactItem> copy = new ArrayList<>(picked);
          SHARE_IO.execute(() -> sendSlovaImageToRecipients(act, token, copy, src, name));
        });
    dlg.show();
  }

  /**
   * Downloads the image once, uploads it once, then sends a message pointing to the uploaded path
   * to each recipient. One recipient failing does not stop the rest.
   */
  private static void sendSlovaImageToRecipients(
      AppCompatActivity act,
      String token,
      List<ContactItem> items,
      String src,
      String name) {
    try {
      File dir = new File(act.getCacheDir(), "slova_fwd");
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
      File tmp = new File(dir, name);
      if (tmp.exists()) tmp.delete();
      downloadSlovaToFile(src, tmp);
      Uri uri =
          FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", tmp);
      String mime = mimeOfSlova(name);
      // The upload goes through a FileProvider URI for the cache file; the normalized form of the
      // returned path is used only when it is not empty.
      String path = LansarelApi.uploadMediaFromUri(act, token, uri, name, mime);
      String n = LansarelApi.normalizeMediaPathForApi(path);
      if (!TextUtils.isEmpty(n)) path = n;
      int ok = 0;
      Exception last = null;
      // Group targets use the group message call; other targets use the phone number normalized by
      // normalizePhone, or the trimmed raw id when that returns null.
      for (ContactItem it : items) {
        try {
          if (it.isGroupTarget) {
            LansarelApi.sendGroupMessage(act, token, it.id, "image", "", path, name, null);
          } else {
            String digits = LansarelApi.normalizePhone(it.id);
            String pk = digits != null ? digits : it.id.trim();
            LansarelApi.sendMessage(act, token, pk, "image", "", path, name);
          }
          ok++;
        } catch (Exception e) {
          last = e;
        }
      }
      final int okFinal = ok;
      final Exception lastFinal = last;
      HANDLER.post(
          () -> {
            if (act.isFinishing()) return;
            // When at least one send succeeded only the success count is shown, even if others
            // failed; the last error is shown only when none succeeded.
            if (okFinal > 0) {
              Toast.makeText(act, act.getString(R.string.forward_done, okFinal), Toast.LENGTH_SHORT)
                  .show();
            } else if (lastFinal != null) {
              Toast.makeText(
                      act,
                      lastFinal.getMessage() != null
                          ? lastFinal.getMessage()
                          : act.getString(R.string.share_into_fail),
                      Toast.LENGTH_LONG)
                  .show();
            }
          });
    } catch (Exception e) {
      HANDLER.post(
          () -> {
            if (act.isFinishing()) return;
            Toast.makeText(
                    act,
                    e.getMessage() != null ? e.getMessage() : act.getString(R.string.share_into_fail),
                    Toast.LENGTH_LONG)
                .show();
          });
    }
  }

  /**
   * Downloads the image to cache and opens the system chooser with it as a shared stream. If the
   * download or the chooser fails, the plain URL is shared as text instead.
   */
  private static void shareSlovaImage(
      Activity host, String url, String fileName, String chooserTitle) {
    if (host.isFinishing() || TextUtils.isEmpty(url)) {
      Toast.makeText(host, "Нет картинки", Toast.LENGTH_SHORT).show();
      return;
    }
    final String src = url.trim();
    final String name = sanitizeSlovaName(fileName);
    // A null or empty title falls back to a default chooser title.
    final String title =
        chooserTitle != null && !chooserTitle.isEmpty() ? chooserTitle : "Переслать";
    Toast.makeText(host, "Подготовка…", Toast.LENGTH_SHORT).show();
    SHARE_IO.execute(
        () -> {
          try {
            File dir = new File(host.getCacheDir(), "share_out");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File tmp = new File(dir, name);
            if (tmp.exists()) tmp.delete();
            downloadSlovaToFile(src, tmp);
            Uri uri = FileProvider.getUriForFile(
                host, host.getPackageName() + ".fileprovider", tmp);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mimeOfSlova(name));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
            // the FileProvider URI; the chooser intent gets the flag as well so the grant reaches
            // the chosen target.
            send.setClipData(ClipData.newRawUri(name, uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, title);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            HANDLER.post(
                () -> {
                  try {
                    host.startActivity(chooser);
                  } catch (Exception e) {
                    shareSlovaUrl(host, src, title);
                  }
                });
          } catch (Exception e) {
            HANDLER.post(() -> shareSlovaUrl(host, src, title));
          }
        });
  }

  /**
   * Last resort for sharing: sends the image URL as text/plain, and shows a toast if no activity
   * can take it.
   */
  private static void shareSlovaUrl(Activity host, String src, String title) {
    try {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_TEXT, src);
      host.startActivity(Intent.createChooser(send, title));
    } catch (Exception e) {
      Toast.makeText(host, "Не удалось переслать", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Only a 2xx status is accepted, for example 404 throws "HTTP 404", and a zero-length result
   * throws as well, so callers treat both as failures and use their fallbacks.
   */
  private static void downloadSlovaToFile(String url, File tmp) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    c.setInstanceFollowRedirects(true);
    c.setRequestProperty("User-Agent", "LansarelWords");
    c.connect();
    int code = c.getResponseCode();
    if (code < 200 || code >= 300) {
      throw new Exception("HTTP " + code);
    }
    try (InputStream in = c.getInputStream();
        FileOutputStream fos = new FileOutputStream(tmp)) {
      copySlovaStream(in, fos);
    } finally {
      c.disconnect();
    }
    // The length check catches a 2xx reply with an empty body, which otherwise would have been
    // saved or shared as an empty file.
    if (!tmp.exists() || tmp.length() <= 0) {
      throw new Exception("empty_download");
    }
  }

  /**
   * Copies in 8 KB chunks until read returns -1 and flushes, but does not close either stream;
   * callers close them with try-with-resources.
   */
  private static void copySlovaStream(InputStream in, OutputStream out) throws Exception {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) >= 0) {
      out.write(buf, 0, n);
    }
    out.flush();
  }

  /**
   * The MIME type is taken from the text after the last dot, lower-cased, through the platform
   * MimeTypeMap. No dot, a trailing dot such as "a.", or an unknown extension falls back to
   * image/jpeg.
   */
  private static String mimeOfSlova(String name) {
    String n = name != null ? name : "";
    int i = n.lastIndexOf('.');
    if (i >= 0 && i < n.length() - 1) {
      String ext = n.substring(i + 1).toLowerCase();
      String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      if (m != null && !m.isEmpty()) return m;
    }
    return "image/jpeg";
  }

  /**
   * Produces a cache and Downloads file name. Characters not allowed in file names become "_",
   * whitespace runs become one space, an empty result becomes "slova", and names without a jpg,
   * jpeg, png or webp ending get ".jpg".
   */
  private static String sanitizeSlovaName(String raw) {
    String name = raw != null ? raw.trim() : "";
    // Example: " my:word?.png " becomes "my_word_.png"; a run of forbidden characters such as
    // "a<>b" turns into a single "a_b".
    name = name.replaceAll("[\\\\/:*?\"<>|]+", "_").replaceAll("\\s+", " ").trim();
    if (name.isEmpty()) name = "slova";
    // Case-insensitive, so "X.PNG" keeps its name, while "x.gif" becomes "x.gif.jpg".
    if (!name.matches("(?i).+\\.(jpe?g|png|webp)$")) {
      name = name + ".jpg";
    }
    // The 80-character cap is applied after the extension is added, so it counts the extension
    // too.
    if (name.length() > 80) name = name.substring(0, 80);
    return name;
  }

  /**
   * Two URLs count as the same origin when scheme and host match ignoring case and their effective
   * ports are equal; a missing scheme or host on either side returns false.
   */
  private static boolean sameSlovaOrigin(String url, String base) {
    if (url == null || base == null) return false;
    Uri a = Uri.parse(url);
    Uri b = Uri.parse(base);
    String sa = a.getScheme();
    String sb = b.getScheme();
    String ha = a.getHost();
    String hb = b.getHost();
    if (sa == null || sb == null || ha == null || hb == null) return false;
    return sa.equalsIgnoreCase(sb) && ha.equalsIgnoreCase(hb) && slovaPort(a) == slovaPort(b);
  }

  private static int slovaPort(Uri u) {
    int p = u.getPort();
    if (p >= 0) return p;
    return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
  }

  /**
   * Removes only one trailing slash, so "x//" becomes "x/", and a null base becomes an empty
   * string so URL building does not fail on a null.
   */
  private static String trimSlash(String s) {
    if (s == null) return "";
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }

  /**
   * Scales by the screen density and rounds to the nearest pixel, for example 12 dp at density 1.5
   * gives 18 px.
   */
  private static int dp(Activity a, int v) {
    return Math.round(v * a.getResources().getDisplayMetrics().density);
  }
}
