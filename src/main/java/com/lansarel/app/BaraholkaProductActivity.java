/*
 * Shows one SKU in full and lets the viewer act on it. onCreate reads the phone key, store id,
 * product id and owner flag from the intent, wires the buttons and calls reload. reload fetches
 * the store on the single background executor, picks the matching product and hands it to bind on
 * the UI thread, which fills in the text, photos, thumbnails, video rows and the owner-only or
 * buyer-only controls. Prev/next navigation walks a list of pipe-joined keys, rewrites the four
 * identity fields and reloads. Owners can open a statistics overlay whose granularity and anchor
 * fields carry over between requests.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Полноценный экран SKU. */
public class BaraholkaProductActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {
  /**
   * Intent extra keys that onCreate reads and the static open helpers at the bottom write, so both
   * sides must use these same strings.
   */
  public static final String EXTRA_PHONE_KEY = "phoneKey";
  public static final String EXTRA_STORE_ID = "storeId";
  public static final String EXTRA_PRODUCT_ID = "productId";
  public static final String EXTRA_IS_OWNER = "isOwner";

  /**
   * One background thread runs each network call in this class (store fetch, view record, stats,
   * offers), so they execute one at a time in submission order; onDestroy shuts it down.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Identity of the shown product. navigateProduct overwrites all four of these before reloading,
   * and each successful reload may replace isOwner with the server's value.
   */
  private String phoneKey = "";
  private String storeId = "default";
  private String productId = "";
  private boolean isOwner;
  /**
   * store is the whole fetched store JSON, and product is the entry in its products array whose id
   * matches productId. Both stay null until the first reload completes, so click handlers check
   * them before use.
   */
  private JSONObject store;
  private JSONObject product;
  /**
   * Index into the product's photoUrls of the large photo. bind clamps it to the array, swipes and
   * thumbnails move it, and navigateProduct resets it to 0.
   */
  private int currentPhotoIndex;

  /** Листание по списку SKU. */
  public static final String EXTRA_NAV_KEYS = "navKeys";

  /**
   * Ordered keys of the form phone|store|product|ownerFlag that drive prev/next. They come from
   * the intent, or from the store's product list when the intent carried none.
   */
  private ArrayList<String> navKeys = new ArrayList<>();

  /**
   * These launchers are registered in onCreate because the Activity Result API requires
   * registration before the activity reaches STARTED.
   */
  private ActivityResultLauncher<String> pickBhPhotos;
  private ActivityResultLauncher<String> pickBhVideos;
  private BaraholkaCapture bhCapture;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_baraholka_product);
    // The photo callback reads the main-photo flag that pickBhProductPhotos stores in a static
    // field just before launching, so that flag must be set before every launch.
    pickBhPhotos = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
      BaraholkaEditors.onPhotosPicked(this, uris, BaraholkaEditors.pendingMainPhotoPick);
    });
    pickBhVideos = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris ->
        BaraholkaEditors.onVideosPicked(this, uris));
    bhCapture = new BaraholkaCapture(this);
    // Missing extras come back as null; reload's emptiness checks then stop any fetch. Only
    // storeId gets a fallback value.
    phoneKey = getIntent().getStringExtra(EXTRA_PHONE_KEY);
    storeId = getIntent().getStringExtra(EXTRA_STORE_ID);
    productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
    isOwner = getIntent().getBooleanExtra(EXTRA_IS_OWNER, false);
    if (TextUtils.isEmpty(storeId)) {
      storeId = "default";
    }
    ArrayList<String> inNav = getIntent().getStringArrayListExtra(EXTRA_NAV_KEYS);
    // Copies the incoming list so navigation state does not depend on the intent's own list
    // object.
    navKeys = inNav != null ? new ArrayList<>(inNav) : new ArrayList<>();
    // The stats period starts at the current UTC month: month index 2 from Calendar becomes
    // statsMonth 3 and an anchor ending in "-03-01". The stats button later resets the anchor to
    // today's date instead.
    Calendar _ap_cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    statsYear = _ap_cal.get(Calendar.YEAR);
    statsMonth = _ap_cal.get(Calendar.MONTH) + 1;
    statsGranularity = "month";
    statsAnchor = statsYear + "-" + String.format(Locale.US, "%02d", statsMonth) + "-01";

    Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.bh_product_info);
      }
      toolbar.setNavigationOnClickListener(v -> finish());
    }
    // The editor receives reload as its completion callback, so saved edits are refetched and
    // rebound.
    findViewById(R.id.bh_prod_detail_edit).setOnClickListener(v ->
        BaraholkaEditors.showProductEditor(this, storeId, product, this::reload));
    // The stats button is looked up with a null check, unlike the action buttons below, because
    // the layout may lack it.
    View _ap_stats_btn = findViewById(R.id.bh_prod_detail_stats);
    if (_ap_stats_btn != null) {
      _ap_stats_btn.setOnClickListener(v -> openProductStatsAtNow());
    }
    View _ap_nav_prev = findViewById(R.id.bh_prod_nav_prev);
    View _ap_nav_next = findViewById(R.id.bh_prod_nav_next);
    if (_ap_nav_prev != null) {
      _ap_nav_prev.setOnClickListener(v -> navigateProduct(-1));
    }
    if (_ap_nav_next != null) {
      _ap_nav_next.setOnClickListener(v -> navigateProduct(+1));
    }
    // The four action buttons are always present in the layout. Their handlers return early until
    // store or product has loaded.
    findViewById(R.id.bh_prod_detail_write).setOnClickListener(v -> openWriteChat());
    findViewById(R.id.bh_prod_detail_buy).setOnClickListener(v -> sendBuy());
    findViewById(R.id.bh_prod_detail_trade).setOnClickListener(v -> sendTrade());
    findViewById(R.id.bh_prod_detail_gift).setOnClickListener(v -> sendGift());
    View _ap_share = findViewById(R.id.bh_prod_detail_share);
    if (_ap_share != null) {
      _ap_share.setOnClickListener(v -> {
        if (product == null) {
          return;
        }
        // Sharing needs the product loaded; store may still be used as it stands.
        BaraholkaShareHelper.shareProduct(this, store, product);
      });
    }
    // Loading starts only after every listener is attached, so views bound later already have
    // handlers.
    reload();
  }

  /**
   * Loads the store on io, then scans its products array for the entry whose id equals productId.
   * That entry, or null when nothing matches, becomes product, and a null product makes bind close
   * the screen. Without a token, phone key or product id the method does nothing at all.
   */
  private void reload() {
    String token = SessionPrefs.getToken(this);
    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(phoneKey) || TextUtils.isEmpty(productId)) {
      return;
    }
    io.execute(() -> {
      try {
        JSONObject data = LansarelApi.fetchBaraholkaStore(this, token, phoneKey, storeId, productId);
        JSONObject p = null;
        JSONArray arr = data.optJSONArray("products");
        if (arr != null) {
          for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // productId is non-empty here because of the guard at the top, so comparing against
            // items that have no id simply fails.
            if (item != null && productId.equals(item.optString("id"))) {
              p = item;
              break;
            }
          }
        }
        // The effectively-final copies let the UI-thread lambda capture the fetched store and the
        // matched product.
        final JSONObject sp = data;
        final JSONObject fp = p;
        runOnUiThread(() -> {
          // A reply that arrives after the screen is gone is dropped without touching views.
          if (!LansarelUi.isActivitySafe(this)) {
            return;
          }
          store = sp;
          // The server's isOwner wins when present; otherwise the current value (from the intent
          // or navigation) is kept.
          isOwner = store.optBoolean("isOwner", isOwner);
          product = fp;
          // The nav list must exist before bind, because bind's updateProductNavButtons reads
          // navKeys to show prev/next.
          ensureNavFromStore();
          bind();
          // The view is recorded after every successful load, including loads reached through
          // prev/next.
          maybeRecordProductView();
        });
      } catch (Exception e) {
        // Network or JSON failures surface as the exception message in a long toast, or the
        // literal "error" when there is no message.
        runOnUiThread(() ->
            Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
      }
    });
  }

  private void bind() {
    // When no product in the store matched productId, the screen shows a toast using its title
    // string and closes.
    if (product == null) {
      Toast.makeText(this, R.string.bh_product_info, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    TextView name = findViewById(R.id.bh_prod_detail_name);
    TextView meta = findViewById(R.id.bh_prod_detail_meta);
    TextView deal = findViewById(R.id.bh_prod_detail_deal);
    TextView website = findViewById(R.id.bh_prod_detail_website);
    TextView desc = findViewById(R.id.bh_prod_detail_desc);
    TextView ownerMeta = findViewById(R.id.bh_prod_detail_owner_meta);
    TextView codeTv = findViewById(R.id.bh_prod_detail_code);
    ImageView photo = findViewById(R.id.bh_prod_detail_photo);
    LinearLayout thumbs = findViewById(R.id.bh_prod_detail_thumbs);
    LinearLayout videos = findViewById(R.id.bh_prod_detail_videos);
    Button btnEdit = findViewById(R.id.bh_prod_detail_edit);
    Button btnWrite = findViewById(R.id.bh_prod_detail_write);
    Button btnBuy = findViewById(R.id.bh_prod_detail_buy);
    Button btnTrade = findViewById(R.id.bh_prod_detail_trade);
    Button btnGift = findViewById(R.id.bh_prod_detail_gift);
    if (name != null) {
      name.setText(product.optString("name", "—"));
    }
    // The code line is hidden rather than left blank when the product has no code.
    String skuCode = product.optString("code", "");
    if (codeTv != null) {
      if (!TextUtils.isEmpty(skuCode)) {
        codeTv.setVisibility(View.VISIBLE);
        codeTv.setText(getString(R.string.bh_product_code, skuCode));
      } else {
        codeTv.setVisibility(View.GONE);
      }
    }
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(product.optString("name", getString(R.string.bh_product_info)));
    }
    // Only a condition equal to "used", ignoring case, shows the used label. Any other value,
    // including a missing one, shows the new label.
    String condition = "used".equalsIgnoreCase(product.optString("condition"))
        ? getString(R.string.bh_used) : getString(R.string.bh_new);
    String price = product.optString("price", "");
    if (meta != null) {
      // For example, condition "used" with price "100" gives "<used label> · 100"; with an empty
      // price the label stands alone.
      meta.setText(condition + (TextUtils.isEmpty(price) ? "" : " · " + price));
    }
    // dealLine's text is converted to a String before being placed in the deal view.
    String dealText = String.valueOf(BaraholkaOfferHelper.dealLine(this, product));
    if (deal != null) {
      deal.setText(dealText);
    }
    String web = product.optString("website", "").trim();
    if (website != null) {
      if (!TextUtils.isEmpty(web)) {
        website.setVisibility(View.VISIBLE);
        website.setText(web);
      } else {
        website.setVisibility(View.GONE);
      }
    }
    if (desc != null) {
      desc.setText(product.optString("description", ""));
    }
    if (ownerMeta != null) {
      // Owners see a visibility line. "nobody" and "contacts" get their own labels and every other
      // value shows the "all" label; a false active flag appends the inactive mark, giving for
      // example "<visibility label>: <contacts label><inactive mark>".
      if (isOwner) {
        ownerMeta.setVisibility(View.VISIBLE);
        String vis = product.optString("visibility", "all");
        String visLabel = "nobody".equals(vis) ? getString(R.string.bh_vis_nobody)
            : "contacts".equals(vis) ? getString(R.string.bh_vis_contacts) : getString(R.string.bh_vis_all);
        ownerMeta.setText(getString(R.string.bh_visibility_label) + ": " + visLabel
            + (product.optBoolean("active", true) ? "" : getString(R.string.account_bh_inactive_mark)));
      } else {
        ownerMeta.setVisibility(View.GONE);
      }
    }
    JSONArray photos = product.optJSONArray("photoUrls");
    String mainPhoto = "";
    if (photos != null && photos.length() > 0) {
      // Clamping keeps the index that survives a reload valid when the photo count shrank. For
      // example, index 5 with 3 photos becomes 2, and a negative index becomes 0.
      currentPhotoIndex = Math.max(0, Math.min(currentPhotoIndex, photos.length() - 1));
      mainPhoto = photos.optString(currentPhotoIndex, photos.optString(0, ""));
    } else {
      currentPhotoIndex = 0;
    }
    View inactiveBar = findViewById(R.id.bh_prod_detail_inactive);
    // The inactive styling applies only for the owner: it shows the banner and dims the main photo
    // to 0.62 alpha.
    boolean myInactive = isOwner && !product.optBoolean("active", true);
    if (inactiveBar != null) {
      inactiveBar.setVisibility(myInactive ? View.VISIBLE : View.GONE);
    }
    if (photo != null) {
      photo.setAlpha(myInactive ? 0.62f : 1f);
      if (!TextUtils.isEmpty(mainPhoto)) {
        Glide.with(this).load(LansarelApi.absoluteUrl(this, mainPhoto))
            .fitCenter()
            .into(photo);
      } else {
        photo.setImageDrawable(null);
      }
      // bind runs on every reload, so old click handlers are cleared. All gestures are then
      // handled by the detector below through the touch listener.
      photo.setOnClickListener(null);
      photo.setOnLongClickListener(null);
      // The detector turns raw touches on the photo into a tap (fullscreen viewer), a long press
      // (context menu) and horizontal flings (previous/next photo).
      final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
          // Returning true on down makes the touch listener claim the gesture, so the detector
          // keeps receiving the move and up events it needs for taps and flings.
          return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          openProductPhotosFullscreen(currentPhotoIndex);
          return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
          // The context menu gets reload as its callback, so actions taken from it refresh the
          // screen.
          BaraholkaContextMenus.showForProduct(BaraholkaProductActivity.this, store, product, isOwner,
              () -> reload());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          // The platform can report a fling without its starting event, and such a fling is
          // ignored.
          if (e1 == null || e2 == null) {
            return false;
          }
          float dx = e2.getX() - e1.getX();
          float dy = e2.getY() - e1.getY();
          // A fling counts only if it moves at least 80 px horizontally and at least 1.2 times its
          // vertical distance. For example, dx -100 with dy 90 is rejected because 100 < 108.
          if (Math.abs(dx) < 80f || Math.abs(dx) < Math.abs(dy) * 1.2f) {
            return false;
          }
          // It must also be faster than 250 px per second horizontally. A leftward swipe (negative
          // dx) goes to the next photo, and showProductPhotoAt wraps past either end.
          if (Math.abs(velocityX) < 250f) {
            return false;
          }
          if (dx < 0) {
            showProductPhotoAt(currentPhotoIndex + 1);
          } else {
            showProductPhotoAt(currentPhotoIndex - 1);
          }
          return true;
        }
      });
      photo.setOnTouchListener((v, event) -> {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          // On touch-down the parent is told not to intercept, so an enclosing scroll container
          // cannot take over the horizontal swipe.
          v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gd.onTouchEvent(event);
      });
    }
    bindProductFavStar();
    // The thumbnail strip is rebuilt from scratch and appears only when there are at least two
    // photo URLs. Empty URLs are skipped.
    if (thumbs != null) {
      thumbs.removeAllViews();
      if (photos != null && photos.length() > 1) {
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels by the display density: 64 dp at density 2
        // is 128 px.
        int thumbSize = (int) (64 * density);
        int pad = (int) (6 * density);
        for (int i = 0; i < photos.length(); i++) {
          final int idx = i;
          String url = photos.optString(i, "");
          if (TextUtils.isEmpty(url)) {
            continue;
          }
          ImageView iv = new ImageView(this);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
          lp.setMarginEnd(pad);
          iv.setLayoutParams(lp);
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
          Glide.with(this).load(LansarelApi.absoluteUrl(this, url))
              .fitCenter()
              .into(iv);
          // The thumbnail for the photo shown large is fully opaque and the others sit at 0.55
          // alpha; showProductPhotoAt updates these alphas when the photo changes.
          iv.setAlpha(idx == currentPhotoIndex ? 1f : 0.55f);
          iv.setOnClickListener(v -> showProductPhotoAt(idx));
          thumbs.addView(iv);
        }
      }
    }
    if (videos != null) {
      videos.removeAllViews();
      // Each playlist entry becomes a 180 dp row holding its poster and a centered play icon.
      // Tapping a row opens the player with the whole playlist, starting at that row's position.
      ArrayList<LansarelApi.VideoChannelVideo> playlist = buildProductVideoPlaylist();
      if (!playlist.isEmpty()) {
        float density = getResources().getDisplayMetrics().density;
        int playerHeight = (int) (180 * density);
        int pad = (int) (8 * density);
        for (int i = 0; i < playlist.size(); i++) {
          final int idx = i;
          LansarelApi.VideoChannelVideo item = playlist.get(i);
          FrameLayout row = new FrameLayout(this);
          LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, playerHeight);
          lpRow.bottomMargin = pad;
          row.setLayoutParams(lpRow);
          row.setBackgroundColor(0xFF263238);
          ImageView poster = new ImageView(this);
          poster.setLayoutParams(new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
          if (!TextUtils.isEmpty(item.posterUrl)) {
            Glide.with(this).load(LansarelApi.absoluteUrl(this, item.posterUrl))
                .centerCrop()
                .into(poster);
          } else {
            // Without a poster URL the row shows the platform play icon, unscaled and centered,
            // instead of a cropped image.
            poster.setImageResource(android.R.drawable.ic_media_play);
            poster.setScaleType(ImageView.ScaleType.CENTER);
          }
          ImageView play = new ImageView(this);
          int playSize = (int) (48 * density);
          FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(playSize, playSize);
          playLp.gravity = android.view.Gravity.CENTER;
          play.setLayoutParams(playLp);
          play.setImageResource(android.R.drawable.ic_media_play);
          play.setColorFilter(0xFFFFFFFF);
          row.addView(poster);
          row.addView(play);
          // Rows are numbered from 1 for accessibility, so the first video is announced as video
          // 1.
          row.setContentDescription(getString(R.string.bh_video_n, i + 1));
          row.setClickable(true);
          row.setOnClickListener(v -> openProductVideoPlayer(playlist, idx));
          videos.addView(row);
        }
      }
    }
    bindCreatorRow();
    View statsWrap = findViewById(R.id.bh_prod_detail_stats_wrap);
    View statsBtn = findViewById(R.id.bh_prod_detail_stats);
    TextView statsBadge = findViewById(R.id.bh_prod_detail_stats_badge);
    if (statsWrap != null) {
      // The statistics controls appear only for the owner.
      statsWrap.setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }
    if (statsBtn != null) {
      statsBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }
    if (statsBadge != null) {
      // The badge shows the owner's unseen view count, capped for display: 150 shows "99+", 7
      // shows "7", and 0 hides it.
      int nv = product.optInt("newViews", 0);
      if (isOwner && nv > 0) {
        statsBadge.setVisibility(View.VISIBLE);
        statsBadge.setText(nv > 99 ? "99+" : String.valueOf(nv));
      } else {
        statsBadge.setVisibility(View.GONE);
      }
    }
    if (btnEdit != null) {
      btnEdit.setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }
    updateProductNavButtons();
    if (btnWrite != null) {
      // Buyer actions appear only for non-owners. A missing sale, exchange or gift flag counts as
      // true, so the corresponding button shows.
      btnWrite.setVisibility(!isOwner ? View.VISIBLE : View.GONE);
    }
    if (btnBuy != null) {
      btnBuy.setVisibility(!isOwner && product.optBoolean("sale", true) ? View.VISIBLE : View.GONE);
    }
    if (btnTrade != null) {
      btnTrade.setVisibility(!isOwner && product.optBoolean("exchange", true) ? View.VISIBLE : View.GONE);
    }
    if (btnGift != null) {
      btnGift.setVisibility(!isOwner && product.optBoolean("gift", true) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Finds the current product in navKeys. It first looks for a match on phone, store and product
   * (the owner flag is ignored), then for a match on product id alone. It returns -1 when the list
   * is empty or nothing matches.
   */
  private int currentNavIndex() {
    if (navKeys == null || navKeys.isEmpty()) {
      return -1;
    }
    String cur = encodeNavKey(phoneKey, storeId, productId, isOwner);
    for (int i = 0; i < navKeys.size(); i++) {
      if (sameNavProduct(navKeys.get(i), cur)) {
        return i;
      }
    }
    for (int i = 0; i < navKeys.size(); i++) {
      String[] p = splitNavKey(navKeys.get(i));
      if (p != null && productId.equals(p[2])) {
        return i;
      }
    }
    return -1;
  }

  private void updateProductNavButtons() {
    View prev = findViewById(R.id.bh_prod_nav_prev);
    View next = findViewById(R.id.bh_prod_nav_next);
    int idx = currentNavIndex();
    // Navigation needs at least two keys and a known position. prev is hidden at index 0 and next
    // at the last index, so neither end wraps.
    boolean hasNav = navKeys != null && navKeys.size() > 1 && idx >= 0;
    if (prev != null) {
      prev.setVisibility(hasNav && idx > 0 ? View.VISIBLE : View.GONE);
    }
    if (next != null) {
      next.setVisibility(hasNav && idx < navKeys.size() - 1 ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Moves by delta through navKeys. For example, at index 2 with delta +1, the key at index 3 is
   * split into phone, store, product and an owner flag, where "1" means owner. Out-of-range
   * targets or malformed keys are ignored. navKeys itself is not changed, so currentNavIndex finds
   * the new position after the reload.
   */
  private void navigateProduct(int delta) {
    int idx = currentNavIndex();
    if (idx < 0 || navKeys == null) {
      return;
    }
    int next = idx + delta;
    if (next < 0 || next >= navKeys.size()) {
      return;
    }
    String[] p = splitNavKey(navKeys.get(next));
    if (p == null) {
      return;
    }
    phoneKey = p[0];
    storeId = p[1];
    productId = p[2];
    isOwner = "1".equals(p[3]);
    // A new product starts on its first photo rather than keeping the old index.
    currentPhotoIndex = 0;
    reload();
  }

  /**
   * Sends a view record for non-owners only, without waiting for a result and ignoring any
   * failure. Owners' own visits are never counted.
   */
  private void maybeRecordProductView() {
    if (isOwner) {
      return;
    }
    String token = SessionPrefs.getToken(this);
    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(productId)) {
      return;
    }
    io.execute(() -> {
      try {
        LansarelApi.recordBaraholkaProductView(this, token, phoneKey, storeId, productId);
      } catch (Exception ignored) {
      }
    });
  }

  // SKU stats

  private String statsGranularity = "month";
  /**
   * Stats request state. The anchor is the date string sent with each request, in the form
   * year-MM-DD, or a bare year after a shift under year granularity. The server may replace both
   * values in its reply.
   */
  private String statsAnchor = "";
  private int statsYear;
  private int statsMonth;
  /**
   * The overlay currently attached to the content view, or null when none is shown.
   */
  private View statsOverlay;

  /**
   * Sets the anchor to today's UTC date with zero-padded month and day, and refreshes statsYear
   * and statsMonth.
   */
  private void resetStatsAnchorToNow() {
    java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    statsYear = cal.get(java.util.Calendar.YEAR);
    statsMonth = cal.get(java.util.Calendar.MONTH) + 1;
    statsAnchor = statsYear + "-" + String.format(java.util.Locale.US, "%02d", statsMonth) + "-"
        + String.format(java.util.Locale.US, "%02d", cal.get(java.util.Calendar.DAY_OF_MONTH));
  }

  /**
   * Fetches statistics for the current granularity and anchor, for owners only. Both values are
   * captured before submitting, so later taps cannot change an in-flight request. On success it
   * clears the unseen-view badge, adopts the server's anchor and granularity when they are
   * non-empty, and rebuilds the overlay.
   */
  private void openProductStatsDialog() {
    if (!isOwner) {
      return;
    }
    String token = SessionPrefs.getToken(this);
    if (TextUtils.isEmpty(token)) {
      return;
    }
    String gran = statsGranularity != null ? statsGranularity : "month";
    String an = statsAnchor != null ? statsAnchor : "";
    io.execute(() -> {
      try {
        LansarelApi.BaraholkaProductStats st = LansarelApi.fetchBaraholkaProductStats(
            this, token, phoneKey, storeId, productId, gran, an, true);
        runOnUiThread(() -> {
          if (!LansarelUi.isActivitySafe(this)) {
            return;
          }
          if (product != null) {
            try {
              // The loaded product is marked as having no new views, matching the badge that is
              // hidden next.
              product.put("newViews", 0);
            } catch (Exception ignored) {
            }
          }
          TextView statsBadge = findViewById(R.id.bh_prod_detail_stats_badge);
          if (statsBadge != null) {
            statsBadge.setVisibility(View.GONE);
          }
          if (!TextUtils.isEmpty(st.anchor)) {
            statsAnchor = st.anchor;
          }
          if (!TextUtils.isEmpty(st.granularity)) {
            statsGranularity = st.granularity;
          }
          showProductStatsOverlay(st);
        });
      } catch (Exception e) {
        // Failures show a toast, and any overlay already open stays as it was.
        runOnUiThread(() -> Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
      }
    });
  }

  private void openProductStatsAtNow() {
    resetStatsAnchorToNow();
    openProductStatsDialog();
  }

  /**
   * Detaches the overlay from its parent and forgets it; when no overlay is open it does nothing.
   */
  private void closeProductStatsOverlay() {
    if (statsOverlay != null) {
      ViewGroup parent = (ViewGroup) statsOverlay.getParent();
      if (parent != null) {
        parent.removeView(statsOverlay);
      }
      statsOverlay = null;
    }
  }

  /**
   * Moves the anchor by delta periods and refetches. Year granularity adds delta to the first four
   * characters. The other granularities parse year-month-day, with missing parts taken as 1, and
   * step by one day, seven days or one month. Calendar.add clamps the day, so day 31 of month 01
   * plus one month lands on the last day of month 02.
   */
  private void shiftStatsAnchor(int delta) {
    java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    String anchor = statsAnchor;
    if (TextUtils.isEmpty(anchor)) {
      // An empty anchor falls back to the first day of the stored year and month.
      anchor = statsYear + "-" + String.format(java.util.Locale.US, "%02d", statsMonth) + "-01";
    }
    try {
      if ("year".equals(statsGranularity)) {
        int y = Integer.parseInt(anchor.length() >= 4 ? anchor.substring(0, 4) : String.valueOf(statsYear));
        statsAnchor = String.valueOf(y + delta);
      } else {
        String[] p = anchor.split("-");
        int y = Integer.parseInt(p[0]);
        int m = p.length > 1 ? Integer.parseInt(p[1]) : 1;
        int d = p.length > 2 ? Integer.parseInt(p[2]) : 1;
        // Calendar months are zero-based, hence m - 1.
        cal.set(y, m - 1, d, 12, 0, 0);
        if ("day".equals(statsGranularity)) {
          cal.add(java.util.Calendar.DAY_OF_MONTH, delta);
        } else if ("week".equals(statsGranularity)) {
          cal.add(java.util.Calendar.DAY_OF_MONTH, delta * 7);
        } else {
          cal.add(java.util.Calendar.MONTH, delta);
        }
        statsAnchor = cal.get(java.util.Calendar.YEAR) + "-"
            + String.format(java.util.Locale.US, "%02d", cal.get(java.util.Calendar.MONTH) + 1) + "-"
            + String.format(java.util.Locale.US, "%02d", cal.get(java.util.Calendar.DAY_OF_MONTH));
      }
    } catch (Exception ignored) {
    }
    openProductStatsDialog();
  }

  /**
   * Builds the stats overlay: a dimmed full-screen layer on the activity's content view, holding a
   * card with the title, total views, granularity tabs, interval row, period count, chart and
   * close button. Any previous overlay is removed first, so there is only ever one. Tapping the
   * dim area or the close button dismisses it.
   */
  private void showProductStatsOverlay(LansarelApi.BaraholkaProductStats st) {
    closeProductStatsOverlay();
    float density = getResources().getDisplayMetrics().density;
    int pad = (int) (14 * density);
    FrameLayout overlay = new FrameLayout(this);
    overlay.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    overlay.setBackgroundColor(0x99000000);
    overlay.setClickable(true);
    overlay.setOnClickListener(v -> closeProductStatsOverlay());
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackgroundColor(0xFFFFFFFF);
    FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
    int inset = (int) (12 * density);
    clp.setMargins(inset, inset, inset, inset);
    card.setLayoutParams(clp);
    card.setPadding(pad, pad, pad, pad);
    // Swallows taps so they don't reach the overlay and close it
    card.setOnClickListener(v -> {
    });
    TextView title = new TextView(this);
    title.setText(R.string.bh_product_stats);
    title.setTextColor(0xFF1A2332);
    title.setTextSize(18);
    title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
    card.addView(title);
    TextView total = new TextView(this);
    total.setText(getString(R.string.bh_product_stats_total, st.viewCount));
    total.setTextColor(0xFF263238);
    total.setTextSize(15);
    total.setPadding(0, (int) (8 * density), 0, (int) (6 * density));
    card.addView(total);
    LinearLayout gran = new LinearLayout(this);
    gran.setOrientation(LinearLayout.HORIZONTAL);
    // The tab names and their label resources are parallel arrays and must stay in the same order.
    // The tab matching statsGranularity is highlighted.
    String[] grans = {"year", "month", "week", "day"};
    int[] granR = {R.string.bh_product_stats_year, R.string.bh_product_stats_gran_month,
        R.string.bh_product_stats_week, R.string.bh_product_stats_day};
    for (int i = 0; i < grans.length; i++) {
      final String g = grans[i];
      Button tab = new Button(this);
      tab.setText(granR[i]);
      tab.setTextSize(12);
      boolean active = g.equals(statsGranularity);
      tab.setBackgroundColor(active ? 0xFF1565C0 : 0xFFECEFF1);
      tab.setTextColor(active ? 0xFFFFFFFF : 0xFF37474F);
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, (int) (40 * density), 1);
      if (i > 0) {
        tp.setMarginStart((int) (4 * density));
      }
      tab.setLayoutParams(tp);
      // Switching granularity resets the anchor to today before refetching, so a year-only anchor
      // never reaches a day or week request.
      tab.setOnClickListener(v -> {
        statsGranularity = g;
        resetStatsAnchorToNow();
        openProductStatsDialog();
      });
      gran.addView(tab);
    }
    card.addView(gran);
    // The interval caption prefers the server's label and falls back to its yearMonth field.
    String grannInterval = !TextUtils.isEmpty(st.label) ? st.label : st.yearMonth;

    LinearLayout intervalRow = new LinearLayout(this);
    intervalRow.setOrientation(LinearLayout.HORIZONTAL);
    intervalRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
    intervalRow.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
    Button btnPrev = new Button(this);
    btnPrev.setText("‹");
    // The arrows shift the anchor one period back or forward and refetch, which rebuilds this
    // whole overlay.
    btnPrev.setOnClickListener(v -> shiftStatsAnchor(-1));
    Button btnNext = new Button(this);
    btnNext.setText("›");
    btnNext.setOnClickListener(v -> shiftStatsAnchor(+1));
    TextView intervalTv = new TextView(this);
    intervalTv.setText(formatStatsIntervalTitle(statsGranularity, grannInterval, st));
    intervalTv.setTextColor(0xFF1565C0);
    intervalTv.setTextSize(14);
    intervalTv.setTypeface(intervalTv.getTypeface(), android.graphics.Typeface.BOLD);
    intervalTv.setGravity(android.view.Gravity.CENTER);
    LinearLayout.LayoutParams itlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    intervalTv.setLayoutParams(itlp);
    intervalRow.addView(btnPrev);
    intervalRow.addView(intervalTv);
    intervalRow.addView(btnNext);
    card.addView(intervalRow);
    TextView period = new TextView(this);
    // The period count falls back to monthCount when periodCount is zero or less.
    int periodCount = st.periodCount > 0 ? st.periodCount : st.monthCount;
    period.setText(getString(R.string.bh_product_stats_period, periodCount));
    period.setTextColor(0xFF607D8B);
    period.setTextSize(12);
    period.setGravity(android.view.Gravity.CENTER);
    period.setPadding(0, 0, 0, (int) (6 * density));
    card.addView(period);
    ScrollView chartScroll = new ScrollView(this);
    // The chart sits in a vertical scroller capped at 280 dp, so columns made taller by avatars
    // can scroll.
    chartScroll.addView(buildSimpleStatsChart(st.days, statsGranularity));
    LinearLayout.LayoutParams chip = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (int) (280 * density));
    card.addView(chartScroll, chip);
    Button close = new Button(this);
    close.setText(R.string.bh_product_stats_close);
    close.setOnClickListener(v -> closeProductStatsOverlay());
    card.addView(close);
    overlay.addView(card);
    ((ViewGroup) findViewById(android.R.id.content)).addView(overlay);
    statsOverlay = overlay;
  }

  private String formatStatsIntervalTitle(String gran, String label, LansarelApi.BaraholkaProductStats st) {
    String lab = label != null ? label : "";
    // A null granularity, or any unrecognised one, uses the month title format.
    String g = gran != null ? gran : "month";
    if ("year".equals(g)) {
      return getString(R.string.bh_product_stats_interval_year, lab);
    }
    if ("week".equals(g)) {
      return getString(R.string.bh_product_stats_interval_week, lab);
    }
    if ("day".equals(g)) {
      return getString(R.string.bh_product_stats_interval_day, lab);
    }
    return getString(R.string.bh_product_stats_interval_month, lab);
  }

  /**
   * Draws one column per data point: a count label, a bar scaled to the largest count, up to four
   * viewer avatars and an axis label. max starts at 1, so all-zero data never divides by zero.
   */
  private HorizontalScrollView buildSimpleStatsChart(java.util.List<LansarelApi.VideoChannelStatsDay> days, String gran) {
    HorizontalScrollView hs = new HorizontalScrollView(this);
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    float density = getResources().getDisplayMetrics().density;
    int max = 1;
    for (LansarelApi.VideoChannelStatsDay d : days) {
      if (d.count > max) {
        max = d.count;
      }
    }
    int h = (int) (120 * density);
    int barW = (int) (28 * density);
    for (LansarelApi.VideoChannelStatsDay d : days) {
      LinearLayout col = new LinearLayout(this);
      col.setOrientation(LinearLayout.VERTICAL);
      col.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
      LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(barW, ViewGroup.LayoutParams.WRAP_CONTENT);
      clp.setMarginEnd((int) (3 * density));
      TextView num = new TextView(this);
      num.setText(d.count > 0 ? String.valueOf(d.count) : "");
      num.setTextSize(9);
      num.setTextColor(0xFF1565C0);
      num.setGravity(android.view.Gravity.CENTER);
      col.addView(num);
      FrameLayout barWrap = new FrameLayout(this);
      LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
      barWrap.setLayoutParams(wlp);
      View bar = new View(this);
      int minPx = (int) (4 * density);
      // Bar height is max(4 dp, count × (h − 4 dp) / max) using integer division. At density 1
      // with max 10, count 5 gives 5 × 116 / 10 = 58 px. A zero count is replaced by a 3 dp stub
      // below.
      int barH = Math.max(minPx, d.count * (h - minPx) / max);
      if (d.count <= 0) {
        barH = (int) (3 * density);
      }
      FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams((int) (14 * density), barH,
          android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
      bar.setBackgroundColor(0xFF1565C0);
      barWrap.addView(bar, blp);
      col.addView(barWrap);
      // At most four viewer avatars are drawn under a bar. Tapping an avatar opens the mini card
      // for that person's phone.
      if (d.people != null && !d.people.isEmpty()) {
        LinearLayout avs = new LinearLayout(this);
        avs.setOrientation(LinearLayout.VERTICAL);
        avs.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        int n = 0;
        for (LansarelApi.VideoChannelStatsPerson p : d.people) {
          if (n >= 4) {
            break;
          }
          ImageView av = new ImageView(this);
          int as = (int) (18 * density);
          LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(as, as);
          alp.topMargin = (int) (2 * density);
          av.setLayoutParams(alp);
          av.setScaleType(ImageView.ScaleType.CENTER_CROP);
          if (!TextUtils.isEmpty(p.authorAvatarUrl)) {
            Glide.with(this).load(LansarelApi.absoluteUrl(this, p.authorAvatarUrl)).circleCrop().into(av);
          } else {
            av.setImageResource(android.R.drawable.sym_def_app_icon);
          }
          final String ph = p.phone;
          av.setClickable(true);
          av.setOnClickListener(v -> EcardMiniDialog.show(this, ph));
          avs.addView(av);
          n++;
        }
        col.addView(avs);
      }
      TextView x = new TextView(this);
      String xlab = "";
      // Axis labels take the hour (characters 11–12) from timestamps that contain "T" and have at
      // least 13 characters, the day of month (characters 8–9) from strings of at least 10
      // characters, and otherwise the raw value. A null becomes empty.
      if (!TextUtils.isEmpty(d.day) && d.day.length() >= 13 && d.day.contains("T")) {
        xlab = d.day.substring(11, 13);
      } else if (d.day != null && d.day.length() >= 10) {
        xlab = d.day.substring(8, 10);
      } else {
        xlab = d.day;
      }
      if (xlab == null) {
        xlab = "";
      }
      x.setText(xlab);
      x.setTextSize(9);
      x.setGravity(android.view.Gravity.CENTER);
      x.setTextColor(0xFF78909C);
      col.addView(x);
      row.addView(col, clp);
    }
    hs.addView(row);
    // Scrolling is scheduled from here because the column positions are only known after layout.
    scrollStatsChartToNow(hs, row, days, gran);
    return hs;
  }

  /** После вёрстки горизонтального чарта прокручивает к «сейчас». */
  private void scrollStatsChartToNow(HorizontalScrollView hs, LinearLayout row,
                                       java.util.List<LansarelApi.VideoChannelStatsDay> days, String gran) {
    // Picks the column for "now" in UTC. Day granularity looks for today plus "T" and the
    // two-digit hour, year granularity for the first entry starting with year-month, and week or
    // month for today's date. Other granularities do not scroll, and when nothing matches the last
    // column is used.
    String g = gran != null ? gran : "month";
    if (days.isEmpty()) {
      return;
    }
    java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    String nowMonth = cal.get(java.util.Calendar.YEAR) + "-"
        + String.format(Locale.US, "%02d", cal.get(java.util.Calendar.MONTH) + 1);
    String nowDay = nowMonth + "-"
        + String.format(Locale.US, "%02d", cal.get(java.util.Calendar.DAY_OF_MONTH));
    String target = null;
    if ("day".equals(g)) {
      target = nowDay + "T" + String.format(Locale.US, "%02d", cal.get(java.util.Calendar.HOUR_OF_DAY));
    } else if ("year".equals(g)) {
      target = nowMonth;
    } else if ("week".equals(g) || "month".equals(g)) {
      target = nowDay;
    } else {
      return;
    }
    int idx = days.size() - 1;
    for (int i = 0; i < days.size(); i++) {
      LansarelApi.VideoChannelStatsDay d = days.get(i);
      if (d != null && d.day != null && (d.day.equals(target)
          || ("year".equals(g) && d.day.startsWith(target)))) {
        idx = i;
        break;
      }
    }
    final int scrollIdx = idx;
    // Posting defers the scroll until after layout, when the columns have real positions and
    // widths.
    hs.post(() -> {
      if (scrollIdx < 0 || scrollIdx >= row.getChildCount()) {
        return;
      }
      View col = row.getChildAt(scrollIdx);
      if (col == null) {
        return;
      }
      // The target column's right edge is aligned with the viewport's right edge: left 600, width
      // 31 and viewport 300 give a scroll of 331. Negative results are clamped to 0.
      int x = col.getLeft() + col.getWidth() - hs.getWidth();
      if (x < 0) {
        x = 0;
      }
      hs.scrollTo(x, 0);
    });
  }


  /**
   * When the intent supplied no nav list, builds one from the store's products in their order,
   * tagging each key with the current phone, store and owner flag. Items without an id are
   * skipped, and an empty or missing products array leaves navKeys as it was.
   */
  private void ensureNavFromStore() {
    if (navKeys != null && !navKeys.isEmpty()) {
      return;
    }
    if (store == null) {
      return;
    }
    JSONArray arr = store.optJSONArray("products");
    if (arr == null || arr.length() == 0) {
      return;
    }
    ArrayList<String> keys = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject item = arr.optJSONObject(i);
      if (item == null) {
        continue;
      }
      String id = item.optString("id", "");
      if (!TextUtils.isEmpty(id)) {
        keys.add(encodeNavKey(phoneKey, storeId, id, isOwner));
      }
    }
    navKeys = keys;
  }

  /**
   * Public so list screens can build keys the same way. A null phone key becomes "null".
   * splitNavKey relies on no component containing a pipe character.
   */
  public static String encodeNavKey(String phoneKey, String storeId, String productId, boolean owner) {
    return String.valueOf(phoneKey) + "|" + storeId + "|" + productId + "|" + (owner ? "1" : "0");
  }

  private static String[] splitNavKey(String key) {
    if (key == null) {
      return null;
    }
    // The -1 limit keeps trailing empty parts, so "a|b||1" still yields four parts. Keys with
    // fewer than four parts are rejected as null.
    String[] p = key.split("\\|", -1);
    return p.length >= 4 ? p : null;
  }

  /**
   * Two keys name the same product when phone, store and product match; the owner flag is ignored.
   */
  private static boolean sameNavProduct(String a, String b) {
    String[] pa = splitNavKey(a);
    String[] pb = splitNavKey(b);
    return pa != null && pb != null && pa[0].equals(pb[0]) && pa[1].equals(pb[1]) && pa[2].equals(pb[2]);
  }

  /**
   * Builds the player list from videoUrls, matching posters and file names by array index. Entries
   * with empty URLs are skipped, but the index used for posters, files and ids stays the original
   * one. The id is the file name, or "bhvid_" plus the index when there is no file name.
   */
  private ArrayList<LansarelApi.VideoChannelVideo> buildProductVideoPlaylist() {
    ArrayList<LansarelApi.VideoChannelVideo> list = new ArrayList<>();
    if (product == null) {
      return list;
    }
    JSONArray urls = product.optJSONArray("videoUrls");
    if (urls == null) {
      return list;
    }
    JSONArray posters = product.optJSONArray("videoPosterUrls");
    JSONArray files = product.optJSONArray("videos");
    String title = product.optString("name", "");
    String desc = product.optString("description", "");
    for (int i = 0; i < urls.length(); i++) {
      String vurl = urls.optString(i, "");
      if (TextUtils.isEmpty(vurl)) {
        continue;
      }
      LansarelApi.VideoChannelVideo v = new LansarelApi.VideoChannelVideo();
      v.url = vurl;
      v.posterUrl = posters != null ? posters.optString(i, "") : "";
      v.file = files != null ? files.optString(i, "") : "";
      v.id = !TextUtils.isEmpty(v.file) ? v.file : "bhvid_" + i;
      v.title = title;
      v.description = desc;
      v.exists = true;
      list.add(v);
    }
    return list;
  }

  private void showProductPhotoAt(int index) {
    if (product == null) {
      return;
    }
    JSONArray photos = product.optJSONArray("photoUrls");
    if (photos == null || photos.length() == 0) {
      return;
    }
    int n = photos.length();
    // Wraps the index into range even for negatives: with 3 photos, -1 becomes ((−1 % 3) + 3) % 3
    // = 2 and 3 becomes 0.
    index = ((index % n) + n) % n;
    currentPhotoIndex = index;
    ImageView photo = findViewById(R.id.bh_prod_detail_photo);
    String url = photos.optString(index, "");
    // An empty URL at that position leaves the previous image, although the index and thumbnail
    // highlight still move.
    if (photo != null && !TextUtils.isEmpty(url)) {
      Glide.with(this).load(LansarelApi.absoluteUrl(this, url))
          .fitCenter()
          .into(photo);
    }
    LinearLayout thumbs = findViewById(R.id.bh_prod_detail_thumbs);
    if (thumbs != null) {
      for (int i = 0; i < thumbs.getChildCount(); i++) {
        View child = thumbs.getChildAt(i);
        if (child != null) {
          child.setAlpha(i == index ? 1f : 0.55f);
        }
      }
    }
  }

  /**
   * Opens the media viewer with all non-empty photos followed by all non-empty videos. Photo
   * titles are numbered by their position among the kept photos.
   */
  private void openProductPhotosFullscreen(int startIndex) {
    if (product == null) {
      return;
    }
    ArrayList<String> urls = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<Boolean> videos = new ArrayList<>();
    String name = product.optString("name", "SKU");

    JSONArray photos = product.optJSONArray("photoUrls");
    if (photos != null) {
      for (int i = 0; i < photos.length(); i++) {
        String pu = photos.optString(i, "");
        if (!TextUtils.isEmpty(pu)) {
          urls.add(pu);
          titles.add(name + " · " + urls.size());
          videos.add(false);
        }
      }
    }
    JSONArray vids = product.optJSONArray("videoUrls");
    if (vids != null) {
      for (int i = 0; i < vids.length(); i++) {
        String vu = vids.optString(i, "");
        if (!TextUtils.isEmpty(vu)) {
          urls.add(vu);
          titles.add(name + " · видео");
          videos.add(true);
        }
      }
    }
    if (urls.isEmpty()) {
      return;
    }
    boolean[] flags = new boolean[videos.size()];
    for (int i = 0; i < videos.size(); i++) {
      flags[i] = Boolean.TRUE.equals(videos.get(i));
    }
    // The photo index is mapped to its position in the combined list by URL, so skipped empty
    // photos do not shift it; a URL that is not found starts at 0. Out-of-range indexes are
    // clamped into the combined list. With duplicate URLs, indexOf picks the first one.
    int map = startIndex;
    if (photos != null && startIndex >= 0 && startIndex < photos.length()) {
      String pu = photos.optString(startIndex, "");
      int idx = urls.indexOf(pu);
      map = idx >= 0 ? idx : 0;
    } else {
      map = Math.max(0, Math.min(startIndex, urls.size() - 1));
    }
    Intent it = new Intent(this, ChatMediaViewerActivity.class);
    ChatMediaViewerActivity.putUrlPlaylist(it, urls, titles, flags, map);
    startActivity(it);
  }

  /**
   * Starts the video player for one product video, with the whole playlist. Channel details come
   * from the store: the owner name falls back to the store name, and the phone falls back to the
   * store's phoneKey and then this screen's phoneKey. Email and phone are passed empty.
   */
  private void openProductVideoPlayer(ArrayList<LansarelApi.VideoChannelVideo> playlist, int index) {
    if (playlist == null || index < 0 || index >= playlist.size()) {
      return;
    }
    LansarelApi.VideoChannelVideo video = playlist.get(index);
    String channelName = store != null
        ? store.optString("ownerName", store.optString("storeName", "")) : "";
    String channelAvatar = store != null ? store.optString("ownerAvatarUrl", "") : "";
    String channelPhone = store != null ? store.optString("phone", store.optString("phoneKey", phoneKey)) : phoneKey;
    String email = "";
    String phone = "";
    String website = store != null ? store.optString("website", "") : "";
    VideoChannelPlayerActivity.start(
        this,
        "",
        "default",
        video,
        playlist,
        channelPhone,
        channelName,
        channelAvatar,
        email,
        phone,
        website,
        isOwner);
  }

  /**
   * Shows the seller row, using the same name, avatar and phone fallbacks as the player. When no
   * name is found the phone is displayed. Tapping the row opens the contact profile, and tapping
   * the avatar opens the mini card.
   */
  private void bindCreatorRow() {
    ImageView av = findViewById(R.id.bh_prod_detail_creator_av);
    TextView nameTv = findViewById(R.id.bh_prod_detail_creator_name);
    View row = findViewById(R.id.bh_prod_detail_creator);
    String sale = store != null ? store.optString("ownerName", store.optString("storeName", "")) : "";
    String avatar = store != null ? store.optString("ownerAvatarUrl", "") : "";
    String phone = store != null ? store.optString("phone", store.optString("phoneKey", phoneKey)) : phoneKey;
    if (nameTv != null) {
      nameTv.setText(!TextUtils.isEmpty(sale) ? sale : phone);
    }
    if (av != null) {
      if (!TextUtils.isEmpty(avatar)) {
        Glide.with(this).load(LansarelApi.absoluteUrl(this, avatar))
            .fitCenter()
            .into(av);
      } else {
        av.setImageResource(android.R.drawable.sym_def_app_icon);
      }
    }
    if (row != null) {
      row.setOnClickListener(v -> ContactProfileDialog.showForPhone(this, phone, sale, avatar));
    }
    if (av != null) {
      av.setOnClickListener(v -> EcardMiniDialog.show(this, phone));
    }
  }

  /**
   * Opens a chat with the seller, using the same phone fallbacks. It does nothing before the store
   * has loaded.
   */
  private void openWriteChat() {
    if (store == null) {
      return;
    }
    String sellerPhone = store.optString("phone", store.optString("phoneKey", phoneKey));
    String sellerName = store.optString("ownerName", "");
    String sellerAvatar = store.optString("ownerAvatarUrl", "");
    BaraholkaOfferHelper.openChatWithOwner(this, sellerPhone, sellerName, sellerAvatar);
  }

  private void sendBuy() {
    if (product == null) {
      return;
    }
    // Each offer dialog reports its preset, comment, offers and payment. The preset is forwarded
    // as the offer kind.
    BaraholkaOfferUi.showBuy(this, (preset, comment, offers, payment) -> postOffer(preset, comment, offers, payment));
  }

  private void sendTrade() {
    if (product == null) {
      return;
    }
    // The trade dialog also receives io, so any background work it starts runs on the same single
    // thread as this screen's requests.
    BaraholkaOfferUi.showTrade(this, io, (preset, comment, offers, payment) -> postOffer(preset, comment, offers, payment));
  }

  private void sendGift() {
    if (product == null) {
      return;
    }
    BaraholkaOfferUi.showGift(this, (preset, comment, offers, payment) -> postOffer(preset, comment, offers, payment));
  }

  /**
   * Sends an offer in the background, taking the product id from the loaded JSON rather than the
   * productId field. Success shows a confirmation toast and failure shows the error message.
   */
  private void postOffer(String kind, String comment, JSONArray offers, String payment) {
    String token = SessionPrefs.getToken(this);
    if (TextUtils.isEmpty(token) || product == null) {
      return;
    }
    io.execute(() -> {
      try {
        LansarelApi.sendBaraholkaOffer(this, token, kind, phoneKey, storeId, product.optString("id"), comment, offers, payment);
        runOnUiThread(() -> Toast.makeText(this, R.string.bh_offer_sent, Toast.LENGTH_SHORT).show());
      } catch (Exception e) {
        runOnUiThread(() ->
            Toast.makeText(this, e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
      }
    });
  }

  @Override
  protected void onDestroy() {
    // shutdownNow interrupts the running task and drops any queued ones. Replies that still arrive
    // are discarded by reload's activity check.
    io.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void pickBhProductPhotos(boolean main) {
    // The main/extra flag goes into the static field before the picker opens, because the result
    // callback in onCreate reads it.
    BaraholkaEditors.pendingMainPhotoPick = main;
    if (pickBhPhotos != null) {
      pickBhPhotos.launch("image/*");
    }
  }

  @Override
  public void pickBhProductVideos() {
    if (pickBhVideos != null) {
      pickBhVideos.launch("video/*");
    }
  }

  @Override
  public void captureBhProductPhoto(boolean main) {
    if (bhCapture != null) {
      bhCapture.capturePhoto(main);
    }
  }

  @Override
  public void captureBhProductVideo() {
    if (bhCapture != null) {
      bhCapture.captureVideo();
    }
  }

  /**
   * Shows the favourite state stored for this phone, store and product. toggle returns the new
   * state, which drives the icon and the toast.
   */
  private void bindProductFavStar() {
    ImageView star = findViewById(R.id.bh_prod_detail_star);
    if (star == null || product == null) {
      return;
    }
    star.setImageResource(BaraholkaProductFavPrefs.isFavorite(this, phoneKey, storeId, productId)
        ? R.drawable.ic_bh_star : R.drawable.ic_bh_star_off);
    star.setOnClickListener(v -> {
      boolean on = BaraholkaProductFavPrefs.toggle(this, phoneKey, storeId, productId, product);
      star.setImageResource(on ? R.drawable.ic_bh_star : R.drawable.ic_bh_star_off);
      Toast.makeText(this, on ? R.string.bh_ctx_fav_on : R.string.bh_ctx_fav_off, Toast.LENGTH_SHORT).show();
    });
  }

  /**
   * Convenience overload that opens the screen without a nav list, so the list is then built from
   * the store's products.
   */
  public static void open(Activity from, String phoneKey, String storeId, String productId, boolean isOwner) {
    open(from, phoneKey, storeId, productId, isOwner, null);
  }

  public static void open(Activity from, String phoneKey, String storeId, String productId, boolean isOwner,
                          ArrayList<String> navKeys) {
    Intent i = new Intent(from, BaraholkaProductActivity.class);
    i.putExtra(EXTRA_PHONE_KEY, phoneKey);
    i.putExtra(EXTRA_STORE_ID, storeId);
    i.putExtra(EXTRA_PRODUCT_ID, productId);
    i.putExtra(EXTRA_IS_OWNER, isOwner);
    // The nav extra is added only when non-empty; otherwise the opened screen derives prev/next
    // order from the fetched store.
    if (navKeys != null && !navKeys.isEmpty()) {
      i.putStringArrayListExtra(EXTRA_NAV_KEYS, navKeys);
    }
    from.startActivity(i);
  }
}
