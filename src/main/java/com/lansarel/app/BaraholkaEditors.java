/*
 * Builds the marketplace editing dialogs in code: a store editor, a product editor with photo and
 * video slots and a live preview card, an import-by-code dialog, and a progress dialog for server
 * pulls. Edits are sent to LansarelApi on single-use background executors, and each result or
 * error is posted back to the UI thread as a toast or a Done callback. The product editor shares
 * static state with the media helpers: editPhotos, editVideos, the grid and preview views, the
 * preview hook and a weak activity reference. showProductEditor resets and rebinds that state;
 * pick, drag and remove handlers change the lists; refreshMediaPreviews redraws from them. Camera
 * and gallery actions work only when the activity implements ProductMediaPicker, and picked URIs
 * come back in through onPhotosPicked and onVideosPicked.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor below stops instances, so every dialog is
 * opened through the static entry points.
 */
final class BaraholkaEditors {

    /**
     * Callback that runs on the UI thread after a save, delete, cover upload or import succeeds;
     * every call site checks it for null, so callers may pass null.
     */
    interface Done {
        void run();
    }

    private BaraholkaEditors() {
    }

    /**
     * Seeds a blank store object with the _createNew marker and passes no image picker, so
     * showStoreEditor titles the dialog for creation and sends createNew when saving. The avatar
     * goes through a one-off launcher and is only kept until the store exists.
     */
    static void showCreateStoreEditor(Activity activity, Done done) {
        JSONObject fresh = new JSONObject();
        // put with fixed string keys and plain values does not fail in practice; the catch exists
        // only because JSONException is checked.
        try {
            fresh.put("_createNew", true);
            fresh.put("storeId", "");
            fresh.put("storeName", "");
            fresh.put("active", true);
            fresh.put("visibility", "all");
        } catch (Exception ignored) {
        }
        showStoreEditor(activity, fresh, null, done);
    }

    /**
     * Shows the add or edit product dialog; a null product means a new one. It clears the shared
     * media lists and rebinds the static grids and preview hook to this dialog, so the last
     * product editor opened owns that state. Saving reads the fields, the checked contact phones
     * and the media lists and hands them to saveProduct; the pull button can fill the form from
     * the server while the dialog stays open.
     */
    static void showProductEditor(
            Activity activity,
            String storeId,
            JSONObject product,
            Done done) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        // Sizes here are given in dp and converted to pixels with the screen density; at density
        // 2.0 this 16dp padding becomes 32 pixels.
        int pad = (int) (16 * density);
        col.setPadding(pad, pad, pad, pad);

        EditText nameEt = field(activity, activity.getString(R.string.account_bh_product_name));
        EditText priceEt = field(activity, "Цена");
        EditText articleEt = field(activity, activity.getString(R.string.bh_prod_sku));
        // The article field accepts digits only and, through the length filter below, at most six
        // characters.
        articleEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        articleEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Site used by the pull button; its starting value depends on the admin check further
        // down.
        EditText siteEt = field(activity, activity.getString(R.string.bh_prod_import_site));
        Button pullBtn = new Button(activity);
        pullBtn.setText(R.string.bh_prod_pull);
        EditText linkEt = field(activity, activity.getString(R.string.bh_prod_website_hint));
        EditText descEt = field(activity, activity.getString(R.string.account_bh_desc));
        descEt.setMinLines(3);
        descEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        CheckBox newCheck = new CheckBox(activity);
        newCheck.setText(R.string.bh_new);
        newCheck.setChecked(true);
        CheckBox usedCheck = new CheckBox(activity);
        usedCheck.setText(R.string.bh_used);
        // New and used behave as a pair: checking one unchecks the other, but unchecking one
        // leaves both off, and save then sends "new" because only usedCheck is read. The listener
        // reads the static preview hook when the box changes, so it redraws whatever preview is
        // bound at that moment.
        newCheck.setOnCheckedChangeListener((b, isChecked) -> {
            if (isChecked) {
                usedCheck.setChecked(false);
            }
            if (editPreviewRefresh != null) {
                editPreviewRefresh.run();
            }
        });
        // Mirror of the new-box listener: checking used clears new and asks for a preview redraw.
        usedCheck.setOnCheckedChangeListener((b, isChecked) -> {
            if (isChecked) {
                newCheck.setChecked(false);
            }
            if (editPreviewRefresh != null) {
                editPreviewRefresh.run();
            }
        });
        CheckBox saleCheck = new CheckBox(activity);
        saleCheck.setText(R.string.bh_want_sell);
        saleCheck.setChecked(true);
        CheckBox changeCheck = new CheckBox(activity);
        changeCheck.setText(R.string.bh_ready_swap);
        changeCheck.setChecked(true);
        CheckBox giftCheck = new CheckBox(activity);
        giftCheck.setText(R.string.bh_give_gift);
        giftCheck.setChecked(false);
        CheckBox activeCheck = new CheckBox(activity);
        activeCheck.setText(R.string.bh_product_active);
        activeCheck.setChecked(true);
        // Visibility is one of three radio choices; each button needs its own generated id so the
        // RadioGroup can keep the choice exclusive.
        TextView visLbl = new TextView(activity);
        visLbl.setText(R.string.bh_visibility_label);
        visLbl.setPadding(0, (int) (8 * density), 0, (int) (4 * density));
        RadioGroup visGroup = new RadioGroup(activity);
        RadioButton visAll = new RadioButton(activity);
        visAll.setText(R.string.bh_vis_all_radio);
        visAll.setId(View.generateViewId());
        RadioButton visNobody = new RadioButton(activity);
        visNobody.setText(R.string.bh_vis_nobody_radio);
        visNobody.setId(View.generateViewId());
        RadioButton visContacts = new RadioButton(activity);
        visContacts.setText(R.string.bh_vis_contacts_radio);
        visContacts.setId(View.generateViewId());
        visGroup.addView(visAll);
        visGroup.addView(visNobody);
        visGroup.addView(visContacts);
        visAll.setChecked(true);
        // Digit-only phone numbers picked for "contacts" visibility. The same set is filled from
        // the product, changed by the contact row checkboxes and turned into a JSON array when
        // saving.
        Set<String> checked = new HashSet<>();
        // The id comes from "id", then "productId", and is empty for a new product. The
        // one-element array lets the pull callback replace it so that save and delete later use
        // the id the server returned.
        final String[] productId = {product != null ? product.optString("id", product.optString("productId", "")) : ""};

        if (product != null) {
            nameEt.setText(product.optString("name", ""));
            priceEt.setText(product.optString("price", ""));
            articleEt.setText(product.optString("sku", ""));
            linkEt.setText(product.optString("website", ""));
            descEt.setText(product.optString("description", ""));
            // Any condition other than "used" (any letter case), including a missing one, loads as
            // new.
            boolean used = "used".equalsIgnoreCase(product.optString("condition"));
            usedCheck.setChecked(used);
            newCheck.setChecked(!used);
            saleCheck.setChecked(product.optBoolean("sale", true));
            changeCheck.setChecked(product.optBoolean("exchange", true));
            giftCheck.setChecked(product.optBoolean("gift", true));
            activeCheck.setChecked(product.optBoolean("active", true));
            // Unknown or missing visibility values fall back to "all".
            String vis = product.optString("visibility", "all");
            if ("nobody".equals(vis)) {
                visNobody.setChecked(true);
            } else if ("contacts".equals(vis)) {
                visContacts.setChecked(true);
            } else {
                visAll.setChecked(true);
            }
            // Only stored phones that keep ten or more digits after stripping are preselected.
            fillCheckedFromJson(checked, product.optJSONArray("contactPhones"));
        }

        LinearLayout contactsBox = contactsHostBox(activity, density);
        // Resets the shared media state for this dialog. The weak reference lets the static fields
        // point at the activity without keeping it alive, and fillEditorMediaFromProduct then
        // loads slots from the product, leaving both lists empty when the product is null.
        editPhotos.clear();
        editVideos.clear();
        editActivityRef = new WeakReference<>(activity);
        fillEditorMediaFromProduct(product);
        // Admins start with the last site they imported from, or the built-in default site when
        // none is saved; other users start with an empty field, which the pull button also
        // replaces with the default site.
        if (SessionPrefs.isAdmin(activity)) {
            String s = activity.getSharedPreferences("lansarel_bh", Activity.MODE_PRIVATE)
                    .getString("import_website", "");
            siteEt.setText(TextUtils.isEmpty(s) ? "https://www.shop.example" : s);
        } else {
            siteEt.setText("");
        }

        // The contact picker is visible only while "contacts" is selected; the visibility is also
        // set once here because the listener fires only on later changes.
        visGroup.setOnCheckedChangeListener((g, id) ->
                contactsBox.setVisibility(visContacts.isChecked() ? View.VISIBLE : View.GONE));
        contactsBox.setVisibility(visContacts.isChecked() ? View.VISIBLE : View.GONE);
        // Contacts load in the background and their rows are added to the box later. The checked
        // set is passed by reference, so toggling a row changes what save sends.
        loadContactsInto(activity, contactsBox, checked, density);

        col.addView(nameEt);
        col.addView(priceEt);
        col.addView(articleEt);
        col.addView(siteEt);
        col.addView(pullBtn);
        // The grids are stored in static fields before refreshMediaPreviews fills them. Each one
        // sits in a horizontal scroll view so a long row of thumbnails scrolls sideways instead of
        // squeezing.
        editPhotoGrid = wrapRow(activity);
        editVideoGrid = wrapRow(activity);
        LinearLayout photoBtnRow = quickRow(activity, density, false);
        LinearLayout videoBtnRow = quickRow(activity, density, true);
        col.addView(hScroll(activity, editPhotoGrid));
        col.addView(photoBtnRow);
        col.addView(hScroll(activity, editVideoGrid));
        col.addView(videoBtnRow);
        TextView dragHint = new TextView(activity);
        dragHint.setText(R.string.bh_media_drag_hint);
        dragHint.setTextColor(0xFF78909C);
        dragHint.setTextSize(12f);
        dragHint.setPadding(0, (int) (2 * density), 0, (int) (8 * density));
        col.addView(dragHint);
        col.addView(newCheck);
        col.addView(usedCheck);
        col.addView(saleCheck);
        col.addView(changeCheck);
        col.addView(giftCheck);
        col.addView(linkEt);
        col.addView(descEt);
        col.addView(activeCheck);
        col.addView(visLbl);
        col.addView(visGroup);
        col.addView(contactsBox);

        // A server-assigned product code is shown only when present, and is inserted at index 0 so
        // it appears above the name field.
        String code = product != null ? product.optString("code", "") : "";
        if (!TextUtils.isEmpty(code)) {
            TextView codeTv = new TextView(activity);
            codeTv.setText(activity.getString(R.string.bh_product_code, code));
            codeTv.setPadding(0, (int) (8 * density), 0, (int) (4 * density));
            col.addView(codeTv, 0);
        }

        TextView previewLbl = new TextView(activity);
        previewLbl.setText(R.string.bh_preview_how_others);
        previewLbl.setTextSize(13f);
        previewLbl.setTextColor(0xFF546E7A);
        previewLbl.setPadding(0, (int) (12 * density), 0, (int) (6 * density));
        // The preview host holds a single product card that fillStorePreview replaces on each
        // refresh, inside a rounded, outlined background.
        editPreviewHost = new LinearLayout(activity);
        editPreviewHost.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable holder = new android.graphics.drawable.GradientDrawable();
        holder.setColor(0xFFF5F9FC);
        holder.setCornerRadius(12f * density);
        holder.setStroke((int) density, 0xFF90CAF9);
        editPreviewHost.setBackground(holder);
        editPreviewHost.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
        col.addView(previewLbl);
        col.addView(editPreviewHost);

        // The assignment inside the call both stores the preview hook in the static field and
        // attaches it to the name field. Price edits, the deal and active boxes, the new and used
        // boxes and every media change all end up running this same hook.
        onText(nameEt, editPreviewRefresh = () -> fillStorePreview(
                activity, nameEt, priceEt, usedCheck, saleCheck, changeCheck, giftCheck, activeCheck));
        onText(priceEt, editPreviewRefresh);
        // These listeners only redraw the preview; the flags themselves are read from the boxes
        // when saving.
        saleCheck.setOnCheckedChangeListener((b, v) -> editPreviewRefresh.run());
        changeCheck.setOnCheckedChangeListener((b, v) -> editPreviewRefresh.run());
        giftCheck.setOnCheckedChangeListener((b, v) -> editPreviewRefresh.run());
        activeCheck.setOnCheckedChangeListener((b, v) -> editPreviewRefresh.run());
        // First paint of both media grids; it ends by running the preview hook, so the preview
        // card is drawn right away.
        refreshMediaPreviews();

        // Pull needs an article number. An empty site becomes the default site, and the site is
        // saved as the last import site before the token check, so it is remembered even when no
        // one is signed in. Without a token the click does nothing more.
        pullBtn.setOnClickListener(v -> {
            String art = articleEt.getText() != null ? articleEt.getText().toString().trim() : "";
            if (TextUtils.isEmpty(art)) {
                Toast.makeText(activity, R.string.bh_prod_pull_need_sku, Toast.LENGTH_SHORT).show();
                return;
            }
            String site = siteEt.getText() != null ? siteEt.getText().toString().trim() : "";
            if (TextUtils.isEmpty(site)) {
                site = "https://www.shop.example";
            }
            activity.getSharedPreferences("lansarel_bh", Activity.MODE_PRIVATE)
                    .edit()
                    .putString("import_website", site)
                    .apply();
            String token = SessionPrefs.getToken(activity);
            if (TextUtils.isEmpty(token)) {
                return;
            }
            // The button stays disabled while the pull runs, so one dialog cannot start a second
            // pull; both the success and failure paths enable it again.
            pullBtn.setEnabled(false);
            PullProgressUi pullUi = showPullProgressDialog(activity);
            final String pullSite = site;
            // A new single-thread executor per pull; the finally block shuts it down so its thread
            // ends after this one task.
            ExecutorService ex = Executors.newSingleThreadExecutor();
            ex.execute(() -> {
                try {
                    // productId[0] is empty for a product that has not been saved yet. Progress
                    // messages arrive on the worker thread and are reposted to the UI thread,
                    // because PullProgressUi changes views.
                    JSONObject pulled = LansarelApi.pullBaraholkaProduct(
                            activity,
                            token,
                            storeId,
                            productId[0],
                            pullSite,
                            art,
                            progress -> activity.runOnUiThread(() -> pullUi.apply(progress)));
                    // The reply may carry a nested "product"; a non-empty id from it replaces
                    // productId so that a later save or delete targets that server record.
                    JSONObject p = pulled.optJSONObject("product");
                    activity.runOnUiThread(() -> {
                        pullUi.dismiss();
                        if (p != null && !TextUtils.isEmpty(p.optString("id"))) {
                            productId[0] = p.optString("id");
                        }
                        // Top-level reply fields win over the nested product fields, and each one
                        // is written only when non-empty. For example, a blank title with a nested
                        // name "Lamp" puts "Lamp" in the name field. Description is the exception:
                        // it is always written, even when empty.
                        String name = pulled.optString("title", "");
                        if (TextUtils.isEmpty(name) && p != null) {
                            name = p.optString("name", "");
                        }
                        if (!TextUtils.isEmpty(name)) {
                            nameEt.setText(name);
                        }
                        String price = pulled.optString("price", "");
                        if (TextUtils.isEmpty(price) && p != null) {
                            price = p.optString("price", "");
                        }
                        if (!TextUtils.isEmpty(price)) {
                            priceEt.setText(price);
                        }
                        String desc = pulled.optString("description", "");
                        if (TextUtils.isEmpty(desc) && p != null) {
                            desc = p.optString("description", "");
                        }
                        descEt.setText(desc);
                        String link = pulled.optString("website", "");
                        if (TextUtils.isEmpty(link) && p != null) {
                            link = p.optString("website", "");
                        }
                        if (!TextUtils.isEmpty(link)) {
                            linkEt.setText(link);
                        }
                        // The sku defaults to the article that was typed when the reply has none.
                        String outArticle = pulled.optString("sku", art);
                        if (!TextUtils.isEmpty(outArticle)) {
                            articleEt.setText(outArticle);
                        }
                        // Media from the pulled product replaces every current slot, including
                        // local picks not yet uploaded; a reply without a nested product clears
                        // both lists.
                        fillEditorMediaFromProduct(p);
                        refreshMediaPreviews();
                        if (editPreviewRefresh != null) {
                            editPreviewRefresh.run();
                        }
                        pullBtn.setEnabled(true);
                        Toast.makeText(activity, R.string.bh_prod_pull_ok, Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    // On failure the form fields stay as they were; only the progress dialog
                    // closes and the button is enabled again.
                    activity.runOnUiThread(() -> {
                        pullUi.dismiss();
                        pullBtn.setEnabled(true);
                        Toast.makeText(activity, R.string.bh_prod_pull_fail, Toast.LENGTH_SHORT).show();
                    });
                } finally {
                    ex.shutdown();
                }
            });
        });

        ScrollView sv = new ScrollView(activity);
        sv.addView(col);
        // AlertDialog buttons close the dialog after their handler, so a blank name simply closes
        // the editor without saving.
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(product != null ? R.string.bh_edit_product : R.string.bh_add_product)
                .setView(sv)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.bh_prod_save, (d, w) -> {
                    String name = nameEt.getText() != null ? nameEt.getText().toString().trim() : "";
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                    // Maps the radio choice to the stored value, with "all" when neither of the
                    // other two is selected.
                    String vis = visNobody.isChecked() ? "nobody" : visContacts.isChecked() ? "contacts" : "all";
                    saveProduct(activity, storeId, productId[0], name,
                            priceEt.getText() != null ? priceEt.getText().toString().trim() : "",
                            linkEt.getText() != null ? linkEt.getText().toString().trim() : "",
                            articleEt.getText() != null ? articleEt.getText().toString().trim() : "",
                            descEt.getText() != null ? descEt.getText().toString().trim() : "",
                            usedCheck.isChecked() ? "used" : "new",
                            saleCheck.isChecked(), changeCheck.isChecked(), giftCheck.isChecked(),
                            activeCheck.isChecked(), vis, contactPhonesArray(checked), done);
                });
        // Delete is offered only when the product already had an id when the dialog was built.
        if (!TextUtils.isEmpty(productId[0])) {
            b.setNeutralButton(R.string.video_channel_delete,
                    (d, w) -> deleteProduct(activity, storeId, productId[0], done));
        }
        // Keeps the grid this dialog created. On dismiss, the statics are cleared only if they
        // still point at it, so closing an older dialog does not detach a newer editor's views.
        // The media lists are not cleared here; the next showProductEditor resets them.
        LinearLayout ownGrid = editPhotoGrid;
        b.setOnDismissListener(d -> {
            if (editPhotoGrid == ownGrid) {
                editPhotoGrid = null;
                editVideoGrid = null;
                editPreviewHost = null;
                editPreviewRefresh = null;
            }
        });
        b.show();
    }

    /**
     * Shows the create or edit store dialog; createNew comes from the _createNew marker in the
     * store object. For an existing store with a caller-supplied picker, the avatar is handled by
     * the caller. Otherwise a one-off launcher is registered, and a picked avatar is either
     * uploaded at once or kept for saveStore to upload after the store is created.
     */
    static void showStoreEditor(
            Activity activity,
            JSONObject store,
            androidx.activity.result.ActivityResultLauncher<String> imagePicker,
            Done done) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        col.setPadding(pad, pad, pad, pad);

        boolean createNew = store.optBoolean("_createNew", false);
        EditText nameEt = field(activity, activity.getString(R.string.account_bh_name));
        EditText descEt = field(activity, activity.getString(R.string.account_bh_desc));
        descEt.setMinLines(3);
        descEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditText siteEt = field(activity, "Сайт");
        EditText phonesEt = field(activity, "Телефоны");
        EditText emailEt = field(activity, "Email");
        EditText tgEt = field(activity, "Telegram");
        EditText waEt = field(activity, "WhatsApp");
        EditText igEt = field(activity, "Instagram");
        EditText ytEt = field(activity, "YouTube");
        CheckBox activeCheck = new CheckBox(activity);
        activeCheck.setText(R.string.bh_store_active);
        activeCheck.setChecked(true);
        TextView storeVisLbl = new TextView(activity);
        storeVisLbl.setText(R.string.bh_visibility_label);
        storeVisLbl.setPadding(0, (int) (8 * density), 0, (int) (4 * density));
        RadioGroup storeVisGroup = new RadioGroup(activity);
        RadioButton svAll = new RadioButton(activity);
        svAll.setText(R.string.bh_vis_all_radio);
        svAll.setId(View.generateViewId());
        RadioButton svNobody = new RadioButton(activity);
        svNobody.setText(R.string.bh_vis_nobody_radio);
        svNobody.setId(View.generateViewId());
        RadioButton svContacts = new RadioButton(activity);
        svContacts.setText(R.string.bh_vis_contacts_radio);
        svContacts.setId(View.generateViewId());
        storeVisGroup.addView(svAll);
        storeVisGroup.addView(svNobody);
        storeVisGroup.addView(svContacts);
        svAll.setChecked(true);

        nameEt.setText(store.optString("storeName", ""));
        descEt.setText(store.optString("description", ""));
        siteEt.setText(store.optString("website", ""));
        // The stored phone list is shown one number per line; saveStore later splits on newlines,
        // commas and semicolons, so ["111","222"] becomes "111\n222" here and returns as the same
        // two entries.
        JSONArray ph = store.optJSONArray("phones");
        if (ph != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ph.length(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(ph.optString(i));
            }
            phonesEt.setText(sb.toString());
        }
        emailEt.setText(store.optString("email", ""));
        tgEt.setText(store.optString("telegram", ""));
        waEt.setText(store.optString("whatsapp", ""));
        igEt.setText(store.optString("instagram", ""));
        ytEt.setText(store.optString("youtube", ""));
        activeCheck.setChecked(store.optBoolean("active", true));
        String storeVis = store.optString("visibility", "all");
        if ("nobody".equals(storeVis)) {
            svNobody.setChecked(true);
        } else if ("contacts".equals(storeVis)) {
            svContacts.setChecked(true);
        } else {
            svAll.setChecked(true);
        }
        Set<String> storeChecked = new HashSet<>();
        // Preselects the stored contact phones, using the same ten-digit rule as the product
        // editor.
        fillCheckedFromJson(storeChecked, store.optJSONArray("contactPhones"));

        LinearLayout storeContactsBox = contactsHostBox(activity, density);
        storeVisGroup.setOnCheckedChangeListener((g, id) ->
                storeContactsBox.setVisibility(svContacts.isChecked() ? View.VISIBLE : View.GONE));
        storeContactsBox.setVisibility(svContacts.isChecked() ? View.VISIBLE : View.GONE);
        loadContactsInto(activity, storeContactsBox, storeChecked, density);

        // optString returns a present empty value as is, so a new store seeded with "" keeps an
        // empty id; "default" is used only when the key is missing.
        final String storeId = store.optString("storeId", "default");
        // Whether a cover exists only decides whether the label and button say create or replace.
        boolean hasAvatar = !TextUtils.isEmpty(store.optString("coverUrl", "").trim());
        TextView avatarLbl = new TextView(activity);
        avatarLbl.setText(hasAvatar ? R.string.bh_replace_avatar : R.string.bh_create_avatar);
        avatarLbl.setPadding(0, (int) (10 * density), 0, (int) (4 * density));
        avatarLbl.setTextSize(13f);
        final Uri[] pickedAvatar = {null};
        ImageView avatarPv = new ImageView(activity);
        avatarPv.setAdjustViewBounds(true);
        avatarPv.setMaxHeight((int) (140 * density));
        avatarPv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarPv.setVisibility(View.GONE);
        String curAvatar = store.optString("coverUrl", "").trim();
        // Any Glide failure is swallowed, so a bad cover URL leaves the editor usable with the
        // preview hidden.
        if (!TextUtils.isEmpty(curAvatar)) {
            try {
                Glide.with(activity).load(LansarelApi.absoluteUrl(activity, curAvatar)).into(avatarPv);
                avatarPv.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {
            }
        }

        col.addView(nameEt);
        col.addView(descEt);
        col.addView(siteEt);
        col.addView(phonesEt);
        col.addView(emailEt);
        col.addView(tgEt);
        col.addView(waEt);
        col.addView(igEt);
        col.addView(ytEt);
        col.addView(activeCheck);
        col.addView(storeVisLbl);
        col.addView(storeVisGroup);
        col.addView(storeContactsBox);
        col.addView(avatarLbl);
        col.addView(avatarPv);
        Button avatarBtn = new Button(activity);
        avatarBtn.setText(hasAvatar ? R.string.bh_replace_avatar : R.string.bh_create_avatar);
        avatarBtn.setAllCaps(false);
        avatarBtn.setOnClickListener(v -> {
            // The caller's launcher is used only for an existing store. Otherwise an
            // AppCompatActivity is needed to register a launcher at runtime; any other activity
            // without a picker gets a button that does nothing.
            if (imagePicker != null && !createNew) {
                imagePicker.launch("image/*");
            } else if (activity instanceof AppCompatActivity) {
                AppCompatActivity ac = (AppCompatActivity) activity;
                // The nanoTime key makes each click register a new registry entry. The registry's
                // register overload without a lifecycle owner needs a manual unregister, so the
                // AtomicReference lets the callback reach its own launcher and unregister it on
                // the first result.
                String key = "bh_av_" + System.nanoTime();
                AtomicReference<androidx.activity.result.ActivityResultLauncher<String>> reg = new AtomicReference<>();
                reg.set(ac.getActivityResultRegistry().register(key, new ActivityResultContracts.GetContent(), uri -> {
                    reg.get().unregister();
                    // A cancelled pick delivers a null URI and changes nothing.
                    if (uri == null) {
                        return;
                    }
                    pickedAvatar[0] = uri;
                    avatarPv.setVisibility(View.VISIBLE);
                    try {
                        Glide.with(ac).load(uri).into(avatarPv);
                    } catch (Throwable ignored) {
                    }
                    avatarBtn.setText(R.string.bh_replace_avatar);
                    avatarLbl.setText(R.string.bh_replace_avatar);
                    // An existing store gets the cover uploaded at once; for a new store the URI
                    // waits in pickedAvatar until saveStore has an id to upload it to.
                    if (!createNew && !TextUtils.isEmpty(storeId)) {
                        uploadCoverFromUri(activity, storeId, uri, done);
                    }
                }));
                reg.get().launch("image/*");
            }
        });
        col.addView(avatarBtn);
        ScrollView sv = new ScrollView(activity);
        // The scroll view has a fixed height of 420dp so the long store form scrolls inside the
        // dialog.
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (420 * density)));
        sv.addView(col);
        new AlertDialog.Builder(activity)
                .setTitle(createNew ? R.string.account_bh_create : R.string.bh_edit_store)
                .setView(sv)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.account_bh_save, (d, w) -> {
                    // A blank store name closes the dialog without saving, the same as in the
                    // product editor.
                    String name = nameEt.getText() != null ? nameEt.getText().toString().trim() : "";
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                    String storeVisVal = svNobody.isChecked()
                            ? "nobody"
                            : svContacts.isChecked() ? "contacts" : "all";
                    saveStore(activity, storeId, createNew, name,
                            descEt.getText() != null ? descEt.getText().toString().trim() : "",
                            siteEt.getText() != null ? siteEt.getText().toString().trim() : "",
                            phonesEt.getText() != null ? phonesEt.getText().toString().trim() : "",
                            emailEt.getText() != null ? emailEt.getText().toString().trim() : "",
                            tgEt.getText() != null ? tgEt.getText().toString().trim() : "",
                            waEt.getText() != null ? waEt.getText().toString().trim() : "",
                            igEt.getText() != null ? igEt.getText().toString().trim() : "",
                            ytEt.getText() != null ? ytEt.getText().toString().trim() : "",
                            activeCheck.isChecked(), storeVisVal, contactPhonesArray(storeChecked),
                            pickedAvatar[0], done);
                })
                .show();
    }

    /**
     * Returns a vertical box that holds only the hint; loadContactsInto later appends the contact
     * rows or an empty or error message.
     */
    private static LinearLayout contactsHostBox(Activity activity, float density) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, (int) (6 * density), 0, (int) (4 * density));
        TextView hint = new TextView(activity);
        hint.setText(R.string.bh_pick_contacts_hint);
        hint.setTextSize(12f);
        hint.setPadding(0, 0, 0, (int) (4 * density));
        box.addView(hint);
        return box;
    }

    /**
     * Adds to the set only entries that keep ten or more digits after stripping; for example "+1
     * 234 567-8901" becomes "12345678901", eleven digits, and is kept.
     */
    private static void fillCheckedFromJson(Set<String> checked, JSONArray arr) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            String p = digitsOnly(arr.optString(i, ""));
            if (p.length() >= 10) {
                checked.add(p);
            }
        }
    }

    /**
     * Keeps only the ASCII digits 0 to 9 and drops spaces, plus signs, brackets and dashes; null
     * gives an empty string.
     */
    private static String digitsOnly(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Copies the set into a JSON array, skipping null entries and entries shorter than ten
     * characters. The order follows HashSet iteration, so it is not the order in which contacts
     * were checked. A null set gives an empty array.
     */
    private static JSONArray contactPhonesArray(Set<String> checked) {
        JSONArray arr = new JSONArray();
        if (checked == null) {
            return arr;
        }
        for (String p : checked) {
            if (p != null && p.length() >= 10) {
                arr.put(p);
            }
        }
        return arr;
    }

    /**
     * Without a token the box keeps only its hint. Otherwise contacts are fetched on a worker
     * thread, and the rows, or the error message, are added on the UI thread.
     */
    private static void loadContactsInto(
            Activity activity,
            LinearLayout host,
            Set<String> checked,
            float density) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                LansarelApi.ContactsFetchResult r = LansarelApi.fetchContacts(activity, token);
                // A null result gives a null list, which paintContactRows shows as the no-contacts
                // message.
                List<ContactItem> contacts = r != null ? r.contacts : null;
                activity.runOnUiThread(() -> paintContactRows(activity, host, contacts, checked, density));
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    TextView err = new TextView(activity);
                    err.setText(e.getMessage() != null ? e.getMessage() : "contacts_error");
                    host.addView(err);
                });
            } finally {
                ex.shutdown();
            }
        });
    }

    /**
     * Adds one row per contact whose id keeps at least ten digits. A list made only of shorter ids
     * adds no rows and no empty message, because that message covers only a null or empty list.
     * Each checkbox starts from the shared set and adds or removes its phone on toggle.
     */
    private static void paintContactRows(
            Activity activity,
            LinearLayout host,
            List<ContactItem> contacts,
            Set<String> checked,
            float density) {
        if (contacts == null || contacts.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(R.string.bh_no_contacts);
            host.addView(empty);
            return;
        }
        // Avatars are 32dp squares with 8dp gaps on both sides.
        int sz = (int) (32 * density);
        int gap = (int) (8 * density);
        for (ContactItem c : contacts) {
            if (c == null || TextUtils.isEmpty(c.id)) {
                continue;
            }
            String phone = digitsOnly(c.id);
            if (phone.length() < 10) {
                continue;
            }
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, (int) (3 * density), 0, (int) (3 * density));
            CheckBox cb = new CheckBox(activity);
            // The phone is stored in digit-only form, the same form fillCheckedFromJson uses, so
            // stored selections match these rows.
            cb.setChecked(checked.contains(phone));
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    checked.add(phone);
                } else {
                    checked.remove(phone);
                }
            });
            ImageView av = new ImageView(activity);
            LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(sz, sz);
            avp.setMarginStart(gap);
            avp.setMarginEnd(gap);
            av.setLayoutParams(avp);
            av.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (!TextUtils.isEmpty(c.avatarUrl)) {
                Glide.with(activity)
                        .load(LansarelApi.absoluteUrl(activity, c.avatarUrl))
                        .circleCrop()
                        .into(av);
            } else {
                av.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            TextView name = new TextView(activity);
            // The title is shown when present, otherwise the raw contact id.
            name.setText(!TextUtils.isEmpty(c.title) ? c.title : c.id);
            name.setSingleLine(true);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            row.addView(cb);
            row.addView(av);
            // Zero width with weight 1 gives the name all the space left after the checkbox and
            // avatar, so long names end in an ellipsis.
            row.addView(name, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Tapping anywhere on the row flips the checkbox, which runs its listener and updates
            // the set.
            row.setOnClickListener(v -> cb.setChecked(!cb.isChecked()));
            host.addView(row);
        }
    }

    /**
     * Adds picked photos to the shared list and redraws. A persistable read grant is requested so
     * the URI can still be read at save time; URIs that cannot be persisted are used without one.
     * With asMain only the first non-null URI is used. Otherwise photos are appended until
     * MAX_PHOTOS: with 24 stored and 3 picked, one is added and the limit toast stops the loop.
     */
    static void onPhotosPicked(Activity activity, List<Uri> uris, boolean asMain) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            try {
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            MediaSlot slot = new MediaSlot();
            slot.uri = uri;
            if (asMain) {
                // The main photo goes into the first slot, replacing the current one.
                if (editPhotos.isEmpty()) {
                    editPhotos.add(slot);
                } else {
                    editPhotos.set(0, slot);
                }
                break;
            }
            if (editPhotos.size() >= MAX_PHOTOS) {
                Toast.makeText(activity, R.string.bh_photos_limit, Toast.LENGTH_SHORT).show();
                break;
            }
            editPhotos.add(slot);
        }
        refreshMediaPreviews();
    }

    /**
     * Same flow for videos, except the limit check comes before the permission request and the cap
     * is MAX_VIDEOS: with two videos stored and two picked, one is added and then the toast shows.
     */
    static void onVideosPicked(Activity activity, List<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            if (editVideos.size() >= MAX_VIDEOS) {
                Toast.makeText(activity, R.string.bh_videos_limit, Toast.LENGTH_SHORT).show();
                break;
            }
            try {
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            MediaSlot slot = new MediaSlot();
            slot.uri = uri;
            editVideos.add(slot);
        }
        refreshMediaPreviews();
    }

    /**
     * Rebuilds both grids from the shared lists, and does nothing once the editor's activity is
     * gone. Slot 0 is drawn as the 112dp main photo and the rest at 84dp. A plus tile is added
     * while under the limit; it is main-sized when there are no photos, and it passes whether the
     * list is empty at click time. The preview hook runs last because the card shows the first
     * photo.
     */
    private static void refreshMediaPreviews() {
        Activity activity = editActivityRef != null ? editActivityRef.get() : null;
        if (activity == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int mainSize = (int) (112 * density);
        int thumbSize = (int) (84 * density);
        if (editPhotoGrid != null) {
            editPhotoGrid.removeAllViews();
            for (int i = 0; i < editPhotos.size(); i++) {
                boolean main = i == 0;
                int sz = main ? mainSize : thumbSize;
                editPhotoGrid.addView(mediaSquare(activity, editPhotos.get(i), i, sz, false));
            }
            if (editPhotos.size() < MAX_PHOTOS) {
                int addSz = editPhotos.isEmpty() ? mainSize : thumbSize;
                editPhotoGrid.addView(plusSquare(activity, addSz, v -> showMediaSourceChooser(activity, false, editPhotos.isEmpty())));
            }
        }
        if (editVideoGrid != null) {
            editVideoGrid.removeAllViews();
            for (int i = 0; i < editVideos.size(); i++) {
                editVideoGrid.addView(mediaSquare(activity, editVideos.get(i), i, thumbSize, true));
            }
            if (editVideos.size() < MAX_VIDEOS) {
                editVideoGrid.addView(plusSquare(activity, thumbSize, v -> showMediaSourceChooser(activity, true, false)));
            }
        }
        if (editPreviewRefresh != null) {
            editPreviewRefresh.run();
        }
    }

    /**
     * Sized to its content, so inside a horizontal scroll view the row can grow wider than the
     * dialog.
     */
    private static LinearLayout wrapRow(Activity a) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Fills the width and hides the scroll bar; the child row scrolls sideways when it is wider.
     */
    private static HorizontalScrollView hScroll(Activity a, LinearLayout child) {
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(child);
        return hs;
    }

    /**
     * Two 44dp emoji buttons, capture and pick from storage. Photo actions pass whether the list
     * is empty when tapped, so the first photo added becomes the main one. Activities that are not
     * a ProductMediaPicker get buttons that do nothing.
     */
    private static LinearLayout quickRow(Activity activity, float density, boolean video) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, (int) (4 * density), 0, (int) (10 * density));
        TextView capture = quickBtn(activity, density, video ? "🎥" : "📷", v -> {
            if (activity instanceof ProductMediaPicker) {
                ProductMediaPicker pick = (ProductMediaPicker) activity;
                if (video) {
                    pick.captureBhProductVideo();
                } else {
                    pick.captureBhProductPhoto(editPhotos.isEmpty());
                }
            }
        });
        TextView files = quickBtn(activity, density, video ? "📁" : "🖼", v -> {
            if (activity instanceof ProductMediaPicker) {
                ProductMediaPicker pick = (ProductMediaPicker) activity;
                if (video) {
                    pick.pickBhProductVideos();
                } else {
                    pick.pickBhProductPhotos(editPhotos.isEmpty());
                }
            }
        });
        row.addView(capture);
        row.addView(files);
        return row;
    }

    /**
     * Builds a square tappable label with a white rounded background and a thin grey outline.
     */
    private static TextView quickBtn(Activity a, float density, String label, View.OnClickListener click) {
        TextView b = new TextView(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (44 * density),
                (int) (44 * density));
        lp.setMarginEnd((int) (8 * density));
        b.setLayoutParams(lp);
        b.setGravity(Gravity.CENTER);
        b.setText(label);
        b.setTextSize(20f);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(0xFFFFFFFF);
        g.setCornerRadius(12f * density);
        g.setStroke((int) density, 0xFFCFD8DC);
        b.setBackground(g);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Lists two sources: item 0 opens the camera and item 1 picks from storage. The video flag and
     * the main-photo flag are passed through to the activity.
     */
    private static void showMediaSourceChooser(Activity activity, boolean video, boolean mainPhoto) {
        if (!(activity instanceof ProductMediaPicker)) {
            return;
        }
        ProductMediaPicker pick = (ProductMediaPicker) activity;
        CharSequence[] items = new CharSequence[]{
                activity.getString(R.string.bh_from_camera),
                activity.getString(R.string.bh_from_memory)
        };
        new AlertDialog.Builder(activity)
                .setTitle(video ? R.string.bh_add_video : R.string.bh_add_photo)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        if (video) {
                            pick.captureBhProductVideo();
                        } else {
                            pick.captureBhProductPhoto(mainPhoto);
                        }
                    } else {
                        if (video) {
                            pick.pickBhProductVideos();
                        } else {
                            pick.pickBhProductPhotos(mainPhoto);
                        }
                    }
                })
                .show();
    }

    /**
     * Dashed-look tile with a large "+"; size and click action come from the caller, so it matches
     * the main or thumbnail size.
     */
    private static View plusSquare(Activity activity, int size, View.OnClickListener click) {
        float density = activity.getResources().getDisplayMetrics().density;
        TextView v = new TextView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginEnd((int) (6 * density));
        lp.bottomMargin = (int) (6 * density);
        v.setLayoutParams(lp);
        v.setGravity(Gravity.CENTER);
        v.setText("+");
        v.setTextSize(28f);
        v.setTextColor(0xFF607D8B);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(0xFFFAFAFA);
        g.setCornerRadius(12f * density);
        g.setStroke((int) (2f * density), 0xFF90A4AE);
        v.setBackground(g);
        v.setOnClickListener(click);
        return v;
    }


    /**
     * Moves a slot by removing it and inserting it at the target index of the shortened list. For
     * [A,B,C,D], moving 0 to 2 gives [B,C,A,D], so A lands after C; moving 3 to 1 gives [A,D,B,C],
     * so D lands before B. Out-of-range or equal indexes do nothing. Moving a photo to index 0
     * makes it the main photo.
     */
    private static void moveMediaSlot(boolean video, int from, int to) {
        ArrayList<MediaSlot> list = video ? editVideos : editPhotos;
        if (from < 0 || to < 0 || from >= list.size() || to >= list.size() || from == to) {
            return;
        }
        MediaSlot item = list.remove(from);
        list.add(to, item);
        refreshMediaPreviews();
    }

    /**
     * Draws one slot tile with a red remove button and drag support. The image source is chosen in
     * order: local URI, then server preview URL, then a play icon for a video. A photo with
     * neither stays a plain grey square. The captured index stays valid because every change to
     * the lists rebuilds the whole grid.
     */
    private static View mediaSquare(Activity activity, MediaSlot slot, int index, int size, boolean video) {
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout f = new FrameLayout(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginEnd((int) (6 * density));
        lp.bottomMargin = (int) (6 * density);
        f.setLayoutParams(lp);
        ImageView iv = new ImageView(activity);
        iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackgroundColor(0xFFECEFF1);
        if (slot.uri != null) {
            Glide.with(activity).load(slot.uri).centerCrop().into(iv);
        } else if (!TextUtils.isEmpty(slot.previewUrl)) {
            Glide.with(activity).load(LansarelApi.absoluteUrl(activity, slot.previewUrl)).centerCrop().into(iv);
        } else if (video) {
            iv.setImageResource(android.R.drawable.ic_media_play);
            iv.setScaleType(ImageView.ScaleType.CENTER);
        }
        TextView x = new TextView(activity);
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams((int) (22 * density), (int) (22 * density));
        xp.gravity = Gravity.TOP | Gravity.END;
        x.setLayoutParams(xp);
        x.setGravity(Gravity.CENTER);
        x.setText("×");
        x.setTextColor(0xFFFFFFFF);
        x.setBackgroundColor(0xFFC62828);
        // Removal checks the index against the current list size before removing, then redraws.
        x.setOnClickListener(v -> {
            if (video) {
                if (index >= 0 && index < editVideos.size()) {
                    editVideos.remove(index);
                }
            } else if (index >= 0 && index < editPhotos.size()) {
                editPhotos.remove(index);
            }
            refreshMediaPreviews();
        });
        f.addView(iv);
        f.addView(x);
        // Drag key: "p:" or "v:" followed by the slot index.
        String dragKey = (video ? "v:" : "p:") + index;
        f.setTag(R.id.bh_media_drag_tag, dragKey);
        // A long press starts a drag carrying the key both as clip text and as local state.
        f.setOnLongClickListener(v -> {
            String kind = video ? "v:" : "p:";
            String data = kind + index;
            ClipData clip = ClipData.newPlainText("bh_media", data);
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
            v.startDragAndDrop(clip, shadow, data, 0);
            return true;
        });
        // Returning true for DRAG_STARTED is what lets this tile receive the later drag events;
        // entering a tile dims it as a drop-target cue, and leaving or ending restores it.
        f.setOnDragListener((v, event) -> {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setAlpha(0.7f);
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setAlpha(1f);
                    return true;
                case DragEvent.ACTION_DROP: {
                    v.setAlpha(1f);
                    // Local state is used when the drag began in this app's window; otherwise the
                    // first clip item's text is used.
                    String fromData = "";
                    Object local = event.getLocalState();
                    if (local != null) {
                        fromData = String.valueOf(local);
                    } else if (event.getClipData() != null && event.getClipData().getItemCount() > 0) {
                        fromData = String.valueOf(event.getClipData().getItemAt(0).getText());
                    }
                    String toData = "";
                    Object tagTo = v.getTag(R.id.bh_media_drag_tag);
                    if (tagTo != null) {
                        toData = String.valueOf(tagTo);
                    }
                    // Both keys must have a prefix, a colon and at least one digit, and must be of
                    // the same kind, so a photo dropped on a video tile is rejected. For example,
                    // "p:3" dropped on "p:0" makes photo 3 the main photo.
                    if (fromData.length() < 3 || toData.length() < 3 || fromData.charAt(0) != toData.charAt(0)) {
                        return false;
                    }
                    boolean videoDrag = fromData.charAt(0) == 'v';
                    try {
                        // The index follows the two-character prefix; a key that does not parse
                        // makes the drop fail.
                        int fromIndex = Integer.parseInt(fromData.substring(2));
                        int toIndex = Integer.parseInt(toData.substring(2));
                        moveMediaSlot(videoDrag, fromIndex, toIndex);
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
                default:
                    return false;
            }
        });
        return f;
    }

    /**
     * Draws the preview card by inflating a new item_baraholka_product card on each refresh from
     * the current form values. Each view is checked for null, so a layout that lacks one simply
     * skips that part. The meta line is the condition plus " · price" when a price is set; deal
     * text joins the chosen flags with " / ", and the chat buttons appear only for chosen deals.
     */
    private static void fillStorePreview(
            Activity activity,
            EditText nameEt,
            EditText priceEt,
            CheckBox usedCheck,
            CheckBox saleCheck,
            CheckBox changeCheck,
            CheckBox giftCheck,
            CheckBox activeCheck) {
        if (editPreviewHost == null) {
            return;
        }
        editPreviewHost.removeAllViews();
        View card = activity.getLayoutInflater().inflate(R.layout.item_baraholka_product,
                editPreviewHost, false);
        ImageView img = card.findViewById(R.id.bh_prod_img);
        TextView name = card.findViewById(R.id.bh_prod_name);
        TextView meta = card.findViewById(R.id.bh_prod_meta);
        TextView deal = card.findViewById(R.id.bh_prod_deal);
        TextView chatBuy = card.findViewById(R.id.bh_prod_buy);
        TextView chatTrade = card.findViewById(R.id.bh_prod_trade);
        TextView chatGift = card.findViewById(R.id.bh_prod_gift);
        View creatorRow = card.findViewById(R.id.bh_prod_creator);

        String title = nameEt.getText() != null ? nameEt.getText().toString().trim() : "";
        if (name != null) {
            // An empty name shows the generic product-info label, so the card never has a blank
            // title.
            name.setText(title.isEmpty() ? activity.getString(R.string.bh_product_info) : title);
        }
        String price = priceEt.getText() != null ? priceEt.getText().toString().trim() : "";
        String cond = activity.getString(usedCheck.isChecked() ? R.string.bh_used : R.string.bh_new);
        if (meta != null) {
            meta.setText(cond + (price.isEmpty() ? "" : " · " + price));
        }
        if (deal != null) {
            StringBuilder sb = new StringBuilder();
            if (saleCheck.isChecked()) {
                sb.append(activity.getString(R.string.bh_want_sell));
            }
            if (changeCheck.isChecked()) {
                if (sb.length() > 0) {
                    sb.append(" / ");
                }
                sb.append(activity.getString(R.string.bh_ready_swap));
            }
            if (giftCheck.isChecked()) {
                if (sb.length() > 0) {
                    sb.append(" / ");
                }
                sb.append(activity.getString(R.string.bh_give_gift));
            }
            deal.setText(sb.toString());
        }
        if (chatBuy != null) {
            chatBuy.setVisibility(saleCheck.isChecked() ? View.VISIBLE : View.GONE);
        }
        if (chatTrade != null) {
            chatTrade.setVisibility(changeCheck.isChecked() ? View.VISIBLE : View.GONE);
        }
        if (chatGift != null) {
            chatGift.setVisibility(giftCheck.isChecked() ? View.VISIBLE : View.GONE);
        }
        // The creator row is hidden in this preview.
        if (creatorRow != null) {
            creatorRow.setVisibility(View.GONE);
        }
        // The card image is the first photo, which is the main photo; a local URI is preferred to
        // the server preview, and a slot with neither clears the image.
        if (img != null) {
            if (!editPhotos.isEmpty()) {
                MediaSlot s = editPhotos.get(0);
                if (s.uri != null) {
                    Glide.with(activity).load(s.uri).fitCenter().into(img);
                } else if (!TextUtils.isEmpty(s.previewUrl)) {
                    Glide.with(activity).load(LansarelApi.absoluteUrl(activity, s.previewUrl)).fitCenter().into(img);
                } else {
                    img.setImageDrawable(null);
                }
            } else {
                img.setImageDrawable(null);
            }
        }
        // An inactive product shows the overlay and a faded image at 62% opacity, the same as
        // other users would see it.
        View inactive = card.findViewById(R.id.bh_prod_img_inactive);
        boolean off = !activeCheck.isChecked();
        if (inactive != null) {
            inactive.setVisibility(off ? View.VISIBLE : View.GONE);
        }
        if (img != null) {
            img.setAlpha(off ? 0.62f : 1f);
        }
        editPreviewHost.addView(card);
    }

    /**
     * Rebuilds both lists from a product's parallel arrays. The slot count is the longer of the
     * name and URL arrays, capped by the limit: with 2 photo names and 3 URLs there are 3 slots,
     * and the third has a preview but no file name. saveProduct keeps slots that have a file name
     * and drops those with neither a name nor a URI.
     */
    private static void fillEditorMediaFromProduct(JSONObject product) {
        editPhotos.clear();
        editVideos.clear();
        if (product == null) {
            return;
        }
        JSONArray photos = product.optJSONArray("photos");
        JSONArray photoUrls = product.optJSONArray("photoUrls");
        int photoCount = Math.max(photos != null ? photos.length() : 0,
                photoUrls != null ? photoUrls.length() : 0);
        for (int i = 0; i < photoCount && i < MAX_PHOTOS; i++) {
            MediaSlot slot = new MediaSlot();
            if (photos != null) {
                slot.fileName = photos.optString(i, "");
            }
            if (photoUrls != null) {
                slot.previewUrl = photoUrls.optString(i, "");
            }
            editPhotos.add(slot);
        }
        JSONArray videos = product.optJSONArray("videos");
        JSONArray videoUrls = product.optJSONArray("videoUrls");
        JSONArray videoPosters = product.optJSONArray("videoPosterUrls");
        int videoCount = Math.max(videos != null ? videos.length() : 0,
                videoUrls != null ? videoUrls.length() : 0);
        for (int i = 0; i < videoCount && i < MAX_VIDEOS; i++) {
            MediaSlot slot = new MediaSlot();
            if (videos != null) {
                slot.fileName = videos.optString(i, "");
            }
            if (videoUrls != null) {
                slot.previewUrl = videoUrls.optString(i, "");
            }
            // A non-empty poster replaces the video URL as the preview, so the tile can show a
            // still image.
            if (videoPosters != null) {
                String poster = videoPosters.optString(i, "");
                if (!TextUtils.isEmpty(poster)) {
                    slot.previewUrl = poster;
                }
            }
            editVideos.add(slot);
        }
    }

    /**
     * Implemented by the hosting activity to open the camera or storage; asMain is true when the
     * editor had no photo at the time of the tap.
     */
    interface ProductMediaPicker {
        void pickBhProductPhotos(boolean asMain);
        void pickBhProductVideos();
        void captureBhProductPhoto(boolean asMain);
        void captureBhProductVideo();
    }

    /**
     * Only afterTextChanged is used; it fires after each edit, including setText calls, so a pull
     * that fills the fields also redraws the preview.
     */
    private static void onText(EditText et, Runnable r) {
        et.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                r.run();
            }
        });
    }

    /**
     * Full-width, content-height text field with the given hint.
     */
    private static EditText field(Activity a, String hint) {
        EditText et = new EditText(a);
        et.setHint(hint);
        et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return et;
    }

    /**
     * Asks for a site and a list of product codes. The default site comes from the store's
     * importWebsite first, then the last saved site, then the built-in default. The chosen site is
     * saved before the import starts; empty codes show a toast and, because the button closes the
     * dialog, the dialog closes anyway.
     */
    static void showImportFromSite(
            Activity activity,
            String storeId,
            JSONObject store,
            Done done) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        col.setPadding(pad, (int) (8 * density), pad, pad);
        TextView hint = new TextView(activity);
        hint.setText(R.string.bh_import_site_hint);
        hint.setTextSize(13f);
        hint.setTextColor(0xFF546E7A);
        hint.setPadding(0, 0, 0, (int) (8 * density));
        EditText siteEt = field(activity, activity.getString(R.string.bh_import_site_label));
        EditText codesEt = field(activity, activity.getString(R.string.bh_import_codes_label));
        codesEt.setMinLines(2);
        codesEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        SharedPreferences bh = activity.getSharedPreferences("lansarel_bh", Activity.MODE_PRIVATE);
        String defSite = bh.getString("import_website", "");
        if (store != null && !TextUtils.isEmpty(store.optString("importWebsite", ""))) {
            defSite = store.optString("importWebsite", "");
        }
        if (TextUtils.isEmpty(defSite)) {
            defSite = "https://www.shop.example";
        }
        siteEt.setText(defSite);
        col.addView(hint);
        col.addView(siteEt);
        col.addView(codesEt);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.bh_import_from_site)
                .setView(col)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.bh_import_go, (d, w) -> {
                    String site = siteEt.getText() != null
                            ? siteEt.getText().toString().trim() : "";
                    String raw = codesEt.getText() != null
                            ? codesEt.getText().toString().trim() : "";
                    if (TextUtils.isEmpty(raw)) {
                        Toast.makeText(activity, R.string.bh_import_need_code, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(site)) {
                        site = "https://www.shop.example";
                    }
                    activity.getSharedPreferences("lansarel_bh", Activity.MODE_PRIVATE)
                            .edit()
                            .putString("import_website", site)
                            .apply();
                    runImportFromSite(activity, storeId, site, raw, done);
                })
                .show();
    }

    /**
     * Turns the raw text into codes and imports them one by one. The text is split on commas,
     * semicolons and whitespace, non-digits are removed, and only codes of 3 to 12 digits are
     * kept, without repeats and in input order. For example, "12-34, 567;567 ab" gives
     * ["1234","567"].
     */
    private static void runImportFromSite(
            Activity activity,
            String storeId,
            String site,
            String rawCodes,
            Done done) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ArrayList<String> codes = new ArrayList<>();
        for (String part : rawCodes.split("[,;\\s]+")) {
            String c = part != null ? part.replaceAll("\\D", "") : "";
            if (c.length() >= 3 && c.length() <= 12 && !codes.contains(c)) {
                codes.add(c);
            }
        }
        if (codes.isEmpty()) {
            Toast.makeText(activity, R.string.bh_import_need_code, Toast.LENGTH_SHORT).show();
            return;
        }
        // One progress dialog is shared by every code in the batch.
        PullProgressUi pullUi = showPullProgressDialog(activity);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        // Runs the pulls in sequence on one worker thread. Before each code, a made-up status
        // message resets the bar to 2% with a 90-second estimate and shows the code with its
        // position, such as 2 of 5. A null product id means each pull is not tied to an existing
        // product. Only replies with ok true are counted.
        ex.execute(() -> {
            int ok = 0;
            Exception lastErr = null;
            for (int i = 0; i < codes.size(); i++) {
                String code = codes.get(i);
                final int n = i + 1;
                final int total = codes.size();
                activity.runOnUiThread(() -> {
                    JSONObject st = new JSONObject();
                    try {
                        st.put("t", "status");
                        st.put("detail", "Товар " + code + " (" + n
                                + " из " + total + ")");
                        st.put("pct", 2);
                        st.put("etaSec", 90);
                    } catch (Exception ignored) {
                    }
                    pullUi.apply(st);
                });
                try {
                    JSONObject pulled = LansarelApi.pullBaraholkaProduct(
                            activity, token, storeId, null, site, code,
                            progress -> activity.runOnUiThread(() -> pullUi.apply(progress)));
                    if (pulled != null && pulled.optBoolean("ok", false)) {
                        ok++;
                    }
                } catch (Exception e) {
                    lastErr = e;
                }
            }
            final int okCount = ok;
            // An error is reported only when nothing succeeded. If any code worked, the success
            // count is shown and done runs, even if other codes failed.
            final Exception err = okCount == 0 ? lastErr : null;
            activity.runOnUiThread(() -> {
                pullUi.dismiss();
                if (err != null) {
                    Toast.makeText(activity, R.string.bh_import_fail, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, activity.getString(R.string.bh_import_done, okCount),
                        Toast.LENGTH_LONG).show();
                if (done != null) {
                    done.run();
                }
            });
            ex.shutdown();
        });
    }

    /**
     * Formats seconds for the estimate: 45 gives "45 с", 120 gives "2 мин", and 125 gives "2 мин 5
     * с"; zero or less gives a fixed almost-done phrase.
     */
    private static String formatPullEta(int sec) {
        if (sec <= 0) {
            return "почти готово";
        }
        if (sec < 60) {
            return sec + " с";
        }
        int m = sec / 60;
        int s = sec % 60;
        if (s <= 0) {
            return m + " мин";
        }
        return m + " мин " + s + " с";
    }

    /**
     * Holds the progress dialog's views so pull callbacks can update them; apply and dismiss
     * change views and must run on the UI thread.
     */
    static final class PullProgressUi {
        final AlertDialog dialog;
        final TextView step;
        final TextView eta;
        final TextView log;
        final ProgressBar bar;
        final Activity activity;
        /**
         * Rolling log that keeps the last eight detail lines.
         */
        final java.util.ArrayList<String> logLines = new java.util.ArrayList<>();

        PullProgressUi(
                AlertDialog dialog,
                TextView step,
                TextView eta,
                TextView log,
                ProgressBar bar,
                Activity activity) {
            this.dialog = dialog;
            this.step = step;
            this.eta = eta;
            this.log = log;
            this.bar = bar;
            this.activity = activity;
        }

        void apply(JSONObject msg) {
            if (msg == null) {
                return;
            }
            // A missing pct keeps the current progress, and values are clamped to 0 to 100, so 140
            // shows as 100.
            int pct = msg.optInt("pct", bar.getProgress());
            if (pct < 0) {
                pct = 0;
            }
            if (pct > 100) {
                pct = 100;
            }
            bar.setProgress(pct);
            // A message without detail text changes only the bar and the estimate; with detail, it
            // becomes the current step and is added to the log, and the oldest lines are dropped
            // past eight.
            String detail = msg.optString("detail", "");
            if (!TextUtils.isEmpty(detail)) {
                step.setText(detail);
                logLines.add(detail);
                while (logLines.size() > 8) {
                    logLines.remove(0);
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < logLines.size(); i++) {
                    if (i > 0) {
                        sb.append('\n');
                    }
                    sb.append(logLines.get(i));
                }
                log.setText(sb.toString());
            }
            // A missing or negative etaSec shows an ellipsis in place of the time.
            int etaSec = msg.has("etaSec") ? msg.optInt("etaSec") : -1;
            if (etaSec >= 0) {
                eta.setText(activity.getString(R.string.bh_prod_pull_eta, pct,
                        formatPullEta(etaSec)));
            } else {
                eta.setText(activity.getString(R.string.bh_prod_pull_eta, pct, "…"));
            }
        }

        /**
         * Leaves an already hidden dialog alone and swallows any exception from dismissing it.
         */
        void dismiss() {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds and shows a progress dialog that cannot be cancelled and starts at 3%; only
     * PullProgressUi.dismiss closes it.
     */
    private static PullProgressUi showPullProgressDialog(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (18 * density);
        col.setPadding(pad, pad, pad, pad);
        TextView step = new TextView(activity);
        step.setText(R.string.bh_prod_pull_start);
        step.setTextSize(15f);
        step.setTextColor(0xFF263238);
        TextView eta = new TextView(activity);
        eta.setText(activity.getString(R.string.bh_prod_pull_eta, 0, "…"));
        eta.setTextSize(13f);
        eta.setTextColor(0xFF546E7A);
        eta.setPadding(0, (int) (8 * density), 0, (int) (10 * density));
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(3);
        bar.setIndeterminate(false);
        TextView log = new TextView(activity);
        log.setTextSize(12f);
        log.setTextColor(0xFF455A64);
        log.setPadding(0, (int) (10 * density), 0, 0);
        col.addView(step);
        col.addView(eta);
        col.addView(bar);
        col.addView(log);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.bh_prod_pull_title)
                .setView(col)
                .setCancelable(false)
                .create();
        dialog.show();
        return new PullProgressUi(dialog, step, eta, log, bar, activity);
    }

    /**
     * Saves a product in two upserts around the media uploads. On the UI thread it first copies
     * both lists, so edits or a new editor cannot change this save. Without a token it does
     * nothing. Any exception stops the remaining steps, shows its message and skips done.
     */
    private static void saveProduct(
            Activity activity,
            String storeId,
            String productId,
            String name,
            String price,
            String link,
            String article,
            String description,
            String condition,
            boolean sale,
            boolean change,
            boolean gift,
            boolean active,
            String visibility,
            JSONArray contactPhones,
            Done done) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ArrayList<MediaSlot> photosSnapshot = new ArrayList<>(editPhotos);
        ArrayList<MediaSlot> videosSnapshot = new ArrayList<>(editVideos);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                // The first upsert lists only files already on the server; new local media has no
                // file name yet.
                JSONArray photosMeta = new JSONArray();
                for (MediaSlot slot : photosSnapshot) {
                    if (slot == null || TextUtils.isEmpty(slot.fileName)) {
                        continue;
                    }
                    photosMeta.put(slot.fileName);
                }
                JSONArray videosMeta = new JSONArray();
                for (MediaSlot slot : videosSnapshot) {
                    if (slot == null || TextUtils.isEmpty(slot.fileName)) {
                        continue;
                    }
                    videosMeta.put(slot.fileName);
                }
                JSONObject body = new JSONObject();
                body.put("storeId", storeId);
                if (!TextUtils.isEmpty(productId)) {
                    body.put("id", productId);
                }
                body.put("name", name);
                body.put("price", price);
                body.put("website", link);
                body.put("sku", article != null ? article : "");
                body.put("description", description);
                body.put("condition", condition);
                body.put("sale", sale);
                body.put("exchange", change);
                body.put("gift", gift);
                body.put("active", active);
                body.put("visibility", visibility);
                body.put("contactPhones", contactPhones != null ? contactPhones : new JSONArray());
                body.put("photos", photosMeta);
                body.put("videos", videosMeta);
                // The first upsert saves every field and returns the id that the media uploads
                // need, including a newly created product's id.
                JSONObject save = LansarelApi.upsertBaraholkaProduct(activity, token, body);
                JSONObject savedProduct = save.optJSONObject("product");
                // Uses the returned id, falling back to the id that was sent, which is empty for a
                // new product when the reply has none.
                String submittedId = savedProduct != null ? savedProduct.optString("id", productId) : productId;
                // Second pass: upload new media, then save the final file lists.
                JSONArray finalPhotos = new JSONArray();
                // Builds the final list in slot order: server files keep their names in place, and
                // local photos are re-encoded and uploaded, with the returned name put in that
                // position. A photo that cannot be decoded, or whose upload returns no name, is
                // skipped without an error.
                for (MediaSlot slot : photosSnapshot) {
                    if (slot == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(slot.fileName)) {
                        finalPhotos.put(slot.fileName);
                        continue;
                    }
                    if (slot.uri == null) {
                        continue;
                    }
                    byte[] jpeg = readJpeg(activity, slot.uri);
                    if (jpeg == null || jpeg.length == 0) {
                        continue;
                    }
                    JSONObject up = LansarelApi.uploadBaraholkaProductPhotoBase64(
                            activity, token, storeId, submittedId, jpeg);
                    String fn = up.optString("fileName", "");
                    if (!TextUtils.isEmpty(fn)) {
                        finalPhotos.put(fn);
                    }
                }
                JSONArray finalVideos = new JSONArray();
                for (MediaSlot slot : videosSnapshot) {
                    if (slot == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(slot.fileName)) {
                        finalVideos.put(slot.fileName);
                        continue;
                    }
                    if (slot.uri == null) {
                        continue;
                    }
                    // The upload name is the URI's last path segment when it contains a dot; a
                    // segment such as "123" becomes "video.mp4".
                    String vName = slot.uri.getLastPathSegment();
                    if (vName == null || !vName.contains(".")) {
                        vName = "video.mp4";
                    }
                    JSONObject upV = LansarelApi.uploadBaraholkaProductVideoFromUri(
                            activity, token, storeId, submittedId, slot.uri, vName);
                    String vf = upV.optString("fileName", "");
                    if (!TextUtils.isEmpty(vf)) {
                        finalVideos.put(vf);
                    }
                }
                // The second upsert sends only the id, the name and the final media lists, in the
                // order the user arranged.
                JSONObject finalBody = new JSONObject();
                finalBody.put("storeId", storeId);
                finalBody.put("id", submittedId);
                finalBody.put("name", name);
                finalBody.put("photos", finalPhotos);
                finalBody.put("videos", finalVideos);
                LansarelApi.upsertBaraholkaProduct(activity, token, finalBody);
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.account_bh_product_saved, Toast.LENGTH_SHORT).show();
                    if (done != null) {
                        done.run();
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity,
                                e.getMessage() != null ? e.getMessage() : "error",
                                Toast.LENGTH_LONG).show());
            } finally {
                ex.shutdown();
            }
        });
    }

    /**
     * Deletes on a worker thread without asking for confirmation; it needs both a token and an id,
     * and runs done only after the server call returns.
     */
    private static void deleteProduct(Activity activity, String storeId, String productId, Done done) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(productId)) {
            return;
        }
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                LansarelApi.deleteBaraholkaProduct(activity, token, storeId, productId);
                activity.runOnUiThread(() -> {
                    if (done != null) {
                        done.run();
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, e.getMessage() != null ? e.getMessage() : "error",
                                Toast.LENGTH_LONG).show());
            } finally {
                ex.shutdown();
            }
        });
    }

    /**
     * Saves store fields on a worker thread and, when a cover was picked, uploads it afterwards. A
     * new store sends the createNew flag instead of an id. Any exception shows its message and
     * skips done.
     */
    private static void saveStore(
            Activity activity,
            String storeId,
            boolean createNew,
            String storeName,
            String description,
            String website,
            String phonesText,
            String email,
            String telegram,
            String whatsapp,
            String instagram,
            String youtube,
            boolean active,
            String visibility,
            JSONArray contactPhones,
            Uri coverUri,
            Done done) {
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                String saveId = storeId;
                if (createNew) {
                    body.put("createNew", true);
                } else {
                    body.put("storeId", storeId);
                }
                body.put("name", storeName);
                body.put("description", description);
                body.put("website", website);
                // The phones text is split on newlines, commas and semicolons, trimmed, and empty
                // pieces are dropped, so "111, 222\n\n333" gives three numbers.
                JSONArray phones = new JSONArray();
                for (String part : phonesText.split("[\n,;]+")) {
                    String p = part.trim();
                    if (!p.isEmpty()) {
                        phones.put(p);
                    }
                }
                body.put("phones", phones);
                body.put("email", email);
                body.put("telegram", telegram);
                body.put("whatsapp", whatsapp);
                body.put("instagram", instagram);
                body.put("youtube", youtube);
                body.put("active", active);
                body.put("visibility", visibility);
                body.put("contactPhones", contactPhones != null ? contactPhones : new JSONArray());
                // Products per row is always sent as 2.
                body.put("productsPerRow", 2);
                JSONObject save = LansarelApi.saveBaraholkaStore(activity, token, body);
                // The id is read from the reply's top level or from a nested store, so a newly
                // created store's cover goes to the id the server assigned.
                if (save != null) {
                    String sid = save.optString("storeId", "");
                    if (TextUtils.isEmpty(sid) && save.optJSONObject("store") != null) {
                        sid = save.optJSONObject("store").optString("storeId", "");
                    }
                    if (!TextUtils.isEmpty(sid)) {
                        saveId = sid;
                    }
                }
                // The cover is uploaded only with both a picked URI and a non-empty id; one that
                // cannot be decoded is skipped without an error.
                if (coverUri != null && !TextUtils.isEmpty(saveId)) {
                    byte[] jpeg = readJpeg(activity, coverUri);
                    if (jpeg != null && jpeg.length > 0) {
                        LansarelApi.uploadBaraholkaCoverBase64(activity, token, saveId, jpeg);
                    }
                }
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.account_bh_saved, Toast.LENGTH_SHORT).show();
                    if (done != null) {
                        done.run();
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, e.getMessage() != null ? e.getMessage() : "error",
                                Toast.LENGTH_LONG).show());
            } finally {
                ex.shutdown();
            }
        });
    }

    /**
     * Uploads one cover image straight away. No URI or no token does nothing; an image that cannot
     * be read shows "empty_cover" as the error toast.
     */
    static void uploadCoverFromUri(Activity activity, String storeIdNum, Uri uri, Done done) {
        if (uri == null) {
            return;
        }
        String token = SessionPrefs.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                byte[] jpeg = readJpeg(activity, uri);
                if (jpeg == null || jpeg.length == 0) {
                    throw new IllegalStateException("empty_cover");
                }
                LansarelApi.uploadBaraholkaCoverBase64(activity, token, storeIdNum, jpeg);
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.bh_cover_saved, Toast.LENGTH_SHORT).show();
                    if (done != null) {
                        done.run();
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, e.getMessage() != null ? e.getMessage() : "error",
                                Toast.LENGTH_LONG).show());
            } finally {
                ex.shutdown();
            }
        });
    }

    /**
     * Decodes the whole image, scales it so the longer side is at most 1600 pixels while keeping
     * the aspect ratio, and encodes it as JPEG at quality 85. For 4000 by 3000 the ratio is 0.4,
     * giving 1600 by 1200. Any failure returns null. The original bitmap is recycled only when
     * scaling returned a separate bitmap.
     */
    private static byte[] readJpeg(Activity activity, Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) {
                return null;
            }
            int maxSide = 1600;
            int w = b.getWidth();
            int h = b.getHeight();
            if (Math.max(w, h) > maxSide) {
                float r = maxSide / (float) Math.max(w, h);
                Bitmap scaled = Bitmap.createScaledBitmap(b, Math.round(w * r), Math.round(h * r), true);
                if (scaled != b) {
                    b.recycle();
                }
                b = scaled;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 85, out);
            b.recycle();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One photo or video slot: uri marks a local pick still to upload, fileName a file already on
     * the server, and previewUrl what the tile shows for a server file.
     */
    static final class MediaSlot {
        Uri uri;
        String fileName = "";
        String previewUrl = "";
    }

    static boolean pendingMainPhotoPick;
    /**
     * Shared media lists for the open product editor; index 0 of the photo list is the main photo.
     * They are changed on the UI thread and copied before saveProduct's worker reads them.
     */
    private static final ArrayList<MediaSlot> editPhotos = new ArrayList<>();
    private static final ArrayList<MediaSlot> editVideos = new ArrayList<>();

    /**
     * Limits enforced when picking, when loading a product, and by hiding the plus tile once
     * reached.
     */
    static final int MAX_PHOTOS = 25;
    static final int MAX_VIDEOS = 3;
    /**
     * Views and refresh hook of the latest product editor, rebound each time showProductEditor
     * runs and cleared when its dialog is dismissed.
     */
    private static LinearLayout editPhotoGrid;
    private static LinearLayout editVideoGrid;
    private static LinearLayout editPreviewHost;
    private static Runnable editPreviewRefresh;
    /**
     * Weak, so the static field does not keep a closed activity alive; refreshMediaPreviews stops
     * once it is cleared.
     */
    private static WeakReference<Activity> editActivityRef;
}
