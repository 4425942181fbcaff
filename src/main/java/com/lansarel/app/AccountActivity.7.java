package com.lansarel.app;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements BaraholkaEditors.ProductMediaPicker {
    /**
     * A single thread runs every network call, so tasks finish in the order they were submitted. A
     * save queued before a refresh completes first.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private final ArrayList<JSONObject> myBhStores = new ArrayList<>();
    private String selectedStoreId;
    private final ArrayList<JSONObject> selectedBhProducts = new ArrayList<>();
    private boolean creatingNewStore;

    // Decodes the image downsampled so that neither side exceeds 1280px, then re-encodes it as JPEG.
    private byte[] compressChannelCover(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IllegalStateException("stream");
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        // Doubles the sample size until both sides fit, e.g. 4000x3000 stops at 4 (1000x750). If
        // the bounds could not be read, the sizes are negative and the loop leaves the size at 1.
        while (bounds.outWidth / sampleSize > 1280 || bounds.outHeight / sampleSize > 1280) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IllegalStateException("stream");
            }
            bitmap = BitmapFactory.decodeStream(in, null, decodeOpts);
        }
        if (bitmap == null) {
            throw new IllegalStateException("decode");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // This applies the 1280px cap to the decoded bitmap itself, not to the estimate from the
        // loop. For example, 1600x1200 gives a scale of 0.8 and becomes 1280x960.
        if (Math.max(width, height) > 1280) {
            float scale = 1280f / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
            // createScaledBitmap can return the source instance, and recycling it would also
            // recycle the result.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Returns null when there is no row, no display-name column, or the query throws.
     */
    private String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_display_name");
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void bindAccountBaraholkaUi(TextView statusView) {
        View btnCreate = findViewById(R.id.btn_account_bh_create);
        View btnSave = findViewById(R.id.btn_account_bh_save);
        View btnCancel = findViewById(R.id.btn_account_bh_cancel);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        View btnAdd = findViewById(R.id.btn_account_bh_add_product);
        if (btnCreate != null) {
            btnCreate.setOnClickListener(v -> {
                // A user has at most 10 stores. The same limit is checked in startCreateNewStore
                // and applied to the create button's visibility after a refresh.
                if (myBhStores.size() >= 10) {
                    Toast.makeText(this, R.string.bh_max_stores, Toast.LENGTH_SHORT).show();
                    return;
                }
                BaraholkaEditors.showCreateStoreEditor(this, this::refreshAccountBaraholkaUi);
            });
        }
        if (btnEdit != null) {
            btnEdit.setOnClickListener(v -> {
                // With no store selected there is nothing to load, so the inline form is shown
                // instead of the editor.
                if (selectedBhProducts.isEmpty() && TextUtils.isEmpty(selectedStoreId)) {
                    View form = findViewById(R.id.account_bh_form);
                    if (form != null) form.setVisibility(View.VISIBLE);
                    return;
                }
                String token = SessionPrefs.getToken(this);
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(selectedStoreId)) {
                    View form = findViewById(R.id.account_bh_form);
                    if (form != null) form.setVisibility(View.VISIBLE);
                    return;
                }
                io.execute(() -> {
                    try {
                        // This reads selectedStoreId when the task runs, not when the button was
                        // tapped.
                        JSONObject detail = LansarelApi.fetchMyBaraholkaStore(this, token, selectedStoreId);
                        runOnUiThread(() -> BaraholkaEditors.showStoreEditor(this, detail, null, () -> selectMyStore(selectedStoreId)));
                    } catch (Exception ignored) {
                        runOnUiThread(() -> {
                            View form = findViewById(R.id.account_bh_form);
                            if (form != null) form.setVisibility(View.VISIBLE);
                        });
                    }
                });
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> {
                creatingNewStore = false;
                View block = findViewById(R.id.account_bh_form);
                if (block != null) block.setVisibility(View.GONE);
                refreshAccountBaraholkaUi();
            });
        }
        if (btnSave != null) {
            btnSave.setOnClickListener(v -> saveAccountBaraholkaStore(statusView));
        }
        if (btnAdd != null) {
            btnAdd.setOnClickListener(v -> BaraholkaEditors.showProductEditor(this,
                    selectedStoreId != null ? selectedStoreId : "default", null,
                    () -> selectMyStore(selectedStoreId)));
        }
        refreshAccountBaraholkaUi();
    }

    private void startCreateNewStore() {
        if (myBhStores.size() >= 10) {
            Toast.makeText(this, R.string.account_bh_section, Toast.LENGTH_SHORT).show();
            return;
        }
        // This flag stops the refresh callback from auto-selecting a store over the blank form. It
        // also stops renderMyStoresList from bolding any store, and it makes a save send
        // createNew.
        creatingNewStore = true;
        selectedStoreId = null;
        EditText name = findViewById(R.id.et_account_bh_name);
        EditText desc = findViewById(R.id.et_account_bh_desc);
        CheckBox active = findViewById(R.id.cb_account_bh_active);
        RadioButton visAll = findViewById(R.id.rb_account_bh_vis_all);
        if (name != null) {
            name.setText("");
        }
        if (desc != null) {
            desc.setText("");
        }
        if (active != null) {
            active.setChecked(true);
        }
        if (visAll != null) {
            visAll.setChecked(true);
        }
        View form = findViewById(R.id.account_bh_form);
        View productsBlock = findViewById(R.id.account_bh_products_block);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        TextView current = findViewById(R.id.account_bh_current_name);
        if (form != null) form.setVisibility(View.VISIBLE);
        if (productsBlock != null) productsBlock.setVisibility(View.GONE);
        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
        if (current != null) current.setVisibility(View.GONE);
        if (name != null) name.requestFocus();
    }

    private void refreshAccountBaraholkaUi() {
        // The views are looked up here on the UI thread and captured for the background callback.
        View block = findViewById(R.id.account_bh_block);
        View btnCreate = findViewById(R.id.btn_account_bh_create);
        View form = findViewById(R.id.account_bh_form);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        View productsBlock = findViewById(R.id.account_bh_products_block);
        TextView current = findViewById(R.id.account_bh_current_name);
        String token = SessionPrefs.getToken(this);
        // When logged out, the section is hidden and all store state is reset without a network
        // call.
        if (TextUtils.isEmpty(token)) {
            if (block != null) block.setVisibility(View.GONE);
            myBhStores.clear();
            selectedStoreId = null;
            creatingNewStore = false;
            return;
        }
        if (block != null) block.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                List<JSONObject> stores = LansarelApi.fetchMyBaraholkaStoresList(this, token);
                runOnUiThread(() -> {
                    // The activity may have finished while the request was in flight.
                    if (!LansarelUi.isActivitySafe(this)) return;
                    myBhStores.clear();
                    if (stores != null) myBhStores.addAll(stores);
                    if (btnCreate != null) {
                        btnCreate.setVisibility(myBhStores.size() < 10
                                ? View.VISIBLE : View.GONE);
                    }
                    renderMyStoresList();
                    refreshPublicPreview();
                    // In create mode, the list is updated but the selection and form are left
                    // alone.
                    if (creatingNewStore) return;
                    if (myBhStores.isEmpty()) {
                        selectedStoreId = null;
                        if (btnEdit != null) btnEdit.setVisibility(View.GONE);
                        if (productsBlock != null) productsBlock.setVisibility(View.GONE);
                        if (current != null) current.setVisibility(View.GONE);
                        if (form != null) form.setVisibility(View.GONE);
                        return;
                    }
                    String target = selectedStoreId;
                    // This keeps the previous selection if it still exists, otherwise it falls
                    // back to the first store. After a save, that is the id returned by the
                    // server.
                    if (TextUtils.isEmpty(target) || !containsStoreId(target)) {
                        target = myBhStores.get(0).optString("storeId", "default");
                    }
                    selectMyStore(target);
                });
            } catch (Exception e) {
                // On failure the create button is shown regardless of the store count, and the
                // list is redrawn from the previously loaded stores, which are not cleared.
                runOnUiThread(() -> {
                    if (!LansarelUi.isActivitySafe(this)) return;
                    if (btnCreate != null) btnCreate.setVisibility(View.VISIBLE);
                    renderMyStoresList();
                });
            }
        });
    }

    private boolean containsStoreId(String storeId) {
        // A null id and a store without "storeId" both compare as "default".
        String target = storeId != null ? storeId : "default";
        for (JSONObject store : myBhStores) {
            if (target.equals(store.optString("storeId", "default"))) {
                return true;
            }
        }
        return false;
    }

    private void renderMyStoresList() {
        LinearLayout host = findViewById(R.id.account_bh_list_host);
        if (host == null) return;
        // The whole list is rebuilt on every call, so it must be called again after any change to
        // myBhStores, selectedStoreId or creatingNewStore.
        host.removeAllViews();
        String active = selectedStoreId != null ? selectedStoreId : "";
        float density = getResources().getDisplayMetrics().density;
        for (JSONObject store : myBhStores) {
            String storeId = store.optString("storeId", "default");
            boolean isActive = !creatingNewStore && storeId.equals(active);
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(0, (int) (4 * density), 0, (int) (8 * density));

            LinearLayout headerRow = new LinearLayout(this);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);

            ImageView cover = new ImageView(this);
            int coverSize = (int) (48 * density);
            LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(coverSize, coverSize);
            coverLp.setMarginEnd((int) (8 * density));
            cover.setLayoutParams(coverLp);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundColor(0xFFECEFF1);
            String coverUrl = store.optString("coverUrl", "");
            if (!TextUtils.isEmpty(coverUrl)) {
                // Glide.with rejects a destroyed activity. A failed load leaves only the grey
                // background.
                try {
                    Glide.with(this).load(LansarelApi.absoluteUrl(this, coverUrl)).centerCrop().into(cover);
                } catch (Throwable ignored) {
                }
            } else {
                cover.setImageResource(android.R.drawable.ic_menu_gallery);
            }
            headerRow.addView(cover);

            Button selectBtn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            String title = store.optString("storeName", getString(R.string.bh_store_fallback))
                    + (store.optBoolean("active", true) ? "" : getString(R.string.account_bh_inactive_mark))
                    + "\n" + getString(R.string.contact_profile_store_products, store.optInt("productCount", 0));
            selectBtn.setText(title);
            selectBtn.setAllCaps(false);
            if (isActive) {
                selectBtn.setTypeface(selectBtn.getTypeface(), android.graphics.Typeface.BOLD);
            }
            // Picking a store leaves create mode.
            selectBtn.setOnClickListener(v -> {
                creatingNewStore = false;
                selectMyStore(storeId);
            });
            LinearLayout.LayoutParams selectLp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            headerRow.addView(selectBtn, selectLp);

            Button editBtn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            editBtn.setText(R.string.bh_edit);
            editBtn.setAllCaps(false);
            editBtn.setMinWidth((int) (72 * density));
            editBtn.setOnClickListener(v -> {
                creatingNewStore = false;
                // The selection moves to this store even when there is no token and the editor
                // does not open.
                selectedStoreId = storeId;
                String token = SessionPrefs.getToken(this);
                if (TextUtils.isEmpty(token)) return;
                io.execute(() -> {
                    try {
                        JSONObject detail = LansarelApi.fetchMyBaraholkaStore(this, token, storeId);
                        runOnUiThread(() -> BaraholkaEditors.showStoreEditor(this, detail, null, () -> selectMyStore(storeId)));
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this,
                                e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
                    }
                });
            });
            headerRow.addView(editBtn);
            item.addView(headerRow);

            JSONArray products = store.optJSONArray("products");
            if (products != null && products.length() > 0) {
                HorizontalScrollView scroll = new HorizontalScrollView(this);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, (int) (6 * density), 0, 0);
                int shown = 0;
                // At most 8 thumbnails are shown. Products with no first photo URL are skipped and
                // do not count toward the 8.
                for (int j = 0; j < products.length() && shown < 8; j++) {
                    JSONObject p = products.optJSONObject(j);
                    if (p == null) continue;
                    String url = "";
                    JSONArray photos = p.optJSONArray("photoUrls");
                    if (photos != null && photos.length() > 0) {
                        url = photos.optString(0, "");
                    }
                    if (TextUtils.isEmpty(url)) continue;
                    ImageView thumb = new ImageView(this);
                    int size = (int) (52 * density);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.setMarginEnd((int) (6 * density));
                    thumb.setLayoutParams(lp);
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumb.setBackgroundColor(0xFFECEFF1);
                    try {
                        Glide.with(this).load(LansarelApi.absoluteUrl(this, url)).centerCrop().into(thumb);
                    } catch (Throwable ignored) {
                    }
                    row.addView(thumb);
                    shown++;
                }
                // The scroll row is added only when at least one product had a photo.
                if (shown > 0) {
                    scroll.addView(row);
                    item.addView(scroll);
                }
            }
            host.addView(item);
        }
    }

    private void selectMyStore(String storeId) {
        // A null id is normalised to "default", the same as in containsStoreId.
        selectedStoreId = storeId != null ? storeId : "default";
        creatingNewStore = false;
        renderMyStoresList();
        View formBlock = findViewById(R.id.account_bh_form);
        View btnEdit = findViewById(R.id.btn_account_bh_edit);
        View productsBlock = findViewById(R.id.account_bh_products_block);
        TextView current = findViewById(R.id.account_bh_current_name);
        // The form is hidden and the products block shown immediately, before the details arrive.
        if (formBlock != null) formBlock.setVisibility(View.GONE);
        if (btnEdit != null) btnEdit.setVisibility(View.VISIBLE);
        if (productsBlock != null) productsBlock.setVisibility(View.VISIBLE);
        String token = SessionPrefs.getToken(this);
        if (TextUtils.isEmpty(token)) return;
        io.execute(() -> {
            try {
                JSONObject detail = LansarelApi.fetchMyBaraholkaStore(this, token, selectedStoreId);
                runOnUiThread(() -> {
                    if (current != null) {
                        current.setVisibility(View.VISIBLE);
                        String name = detail.optString("storeName", "");
                        boolean active = detail.optBoolean("active", true);
                        current.setText(name + (active ? "" : getString(R.string.account_bh_inactive_mark)));
                    }
                    // The hidden form is prefilled so it holds the stored values if it is opened
                    // later.
                    fillBhFormFromDetail(detail);
                    // The product list is replaced, not merged, on each load.
                    selectedBhProducts.clear();
                    JSONArray products = detail.optJSONArray("products");
                    if (products != null) {
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject p = products.optJSONObject(i);
                            if (p != null) selectedBhProducts.add(p);
                        }
                    }
                    renderBhProductsList();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
            }
        });
    }

    private void fillBhFormFromDetail(JSONObject detail) {
        if (detail == null) return;
        EditText name = findViewById(R.id.et_account_bh_name);
        EditText desc = findViewById(R.id.et_account_bh_desc);
        CheckBox active = findViewById(R.id.cb_account_bh_active);
        if (name != null) name.setText(detail.optString("storeName", ""));
        if (desc != null) desc.setText(detail.optString("description", ""));
        if (active != null) active.setChecked(detail.optBoolean("active", true));
        // Any visibility other than "nobody" or "contacts", including a missing one, is shown as
        // "all".
        String vis = detail.optString("visibility", "all");
        RadioButton rbAll = findViewById(R.id.rb_account_bh_vis_all);
        RadioButton rbNobody = findViewById(R.id.rb_account_bh_vis_nobody);
        RadioButton rbContacts = findViewById(R.id.rb_account_bh_vis_contacts);
        // If the matching radio button is missing, this falls through to "all".
        if ("nobody".equals(vis) && rbNobody != null) {
            rbNobody.setChecked(true);
        } else if ("contacts".equals(vis) && rbContacts != null) {
            rbContacts.setChecked(true);
        } else if (rbAll != null) {
            rbAll.setChecked(true);
        }
    }

    private String accountBhVisibilityValue() {
        RadioButton nobody = findViewById(R.id.rb_account_bh_vis_nobody);
        RadioButton contacts = findViewById(R.id.rb_account_bh_vis_contacts);
        // "nobody" wins over "contacts" if both were checked. With neither checked, the value is
        // "all".
        if (nobody != null && nobody.isChecked()) return "nobody";
        if (contacts != null && contacts.isChecked()) return "contacts";
        return "all";
    }

    private void saveAccountBaraholkaStore(TextView statusView) {
        String token = SessionPrefs.getToken(this);
        EditText name = findViewById(R.id.et_account_bh_name);
        EditText desc = findViewById(R.id.et_account_bh_desc);
        CheckBox active = findViewById(R.id.cb_account_bh_active);
        String storeName = name != null && name.getText() != null ? name.getText().toString().trim() : "";
        // A missing token and an empty name both show the same toast.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(storeName)) {
            Toast.makeText(this, R.string.account_bh_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // Mode and target are read on the UI thread before the background task starts.
        boolean createNew = creatingNewStore;
        String targetStoreId = selectedStoreId;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("name", storeName);
                body.put("description", desc != null && desc.getText() != null ? desc.getText().toString().trim() : "");
                // If the checkbox is missing, the store is saved as active.
                body.put("active", active == null || active.isChecked());
                body.put("visibility", accountBhVisibilityValue());
                body.put("productsPerRow", 2);
                // createNew takes precedence. If neither flag nor id is set, the body carries no
                // storeId.
                if (createNew) {
                    body.put("createNew", true);
                } else if (!TextUtils.isEmpty(targetStoreId)) {
                    body.put("storeId", targetStoreId);
                }
                JSONObject out = LansarelApi.saveBaraholkaStore(this, token, body);
                // If the response has no storeId, the previous id is kept, which is null when
                // creating.
                String newId = out.optString("storeId", targetStoreId);
                runOnUiThread(() -> {
                    creatingNewStore = false;
                    selectedStoreId = newId;
                    Toast.makeText(this, R.string.account_bh_saved, Toast.LENGTH_SHORT).show();
                    View block = findViewById(R.id.account_bh_form);
                    if (block != null) block.setVisibility(View.GONE);
                    refreshAccountBaraholkaUi();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        e.getMessage() != null ? e.getMessage() : "error", Toast.LENGTH_LONG).show());
            }
        });
    }

}
