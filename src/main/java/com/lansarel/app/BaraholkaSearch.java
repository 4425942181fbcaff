/*
 * Filters marketplace items on the client by matching a query against an item's name and title
 * text and its description, and reads the search box and the two scope checkboxes that feed that
 * check. The checkbox readers fall back to title-only search when a box is missing, which is the
 * same fallback matches applies when no scope is set.
 */
package com.lansarel.app;

import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

import org.json.JSONObject;

/** Клиентский поиск по товарам Барахолки: название и описание. */
final class BaraholkaSearch {

    private BaraholkaSearch() {}

    /**
     * An empty or whitespace-only query matches every non-null item. Example: query " Sofa "
     * becomes "sofa"; an item with name "Red Sofa" and no title field gives the title text "red
     * sofa", which matches.
     */
    static boolean matches(JSONObject item, String query, boolean searchTitle, boolean searchDesc) {
        if (item == null) {
            return false;
        }
        String q = query != null ? query.trim().toLowerCase(Locale.getDefault()) : "";
        if (q.isEmpty()) {
            return true;
        }
        boolean anyScope = searchTitle || searchDesc;
        if (!anyScope) {
            searchTitle = true;
        }
        String title = (item.optString("name", "") + " " + item.optString("title", "")).trim()
                .toLowerCase(Locale.getDefault());
        String desc = item.optString("description", "").toLowerCase(Locale.getDefault());
        boolean match = false;
        if (searchTitle && title.contains(q)) {
            match = true;
        }
        if (searchDesc && desc.contains(q)) {
            match = true;
        }
        return match;
    }

    static String queryOf(EditText edit) {
        if (edit == null || edit.getText() == null) {
            return "";
        }
        return edit.getText().toString();
    }

    /**
     * A missing title box counts as on, and a missing description box counts as off.
     */
    static boolean titleOn(CheckBox cb) {
        return cb == null || cb.isChecked();
    }

    static boolean descOn(CheckBox cb) {
        return cb != null && cb.isChecked();
    }

    /** Хотя бы один чекбокс области поиска — иначе включаем «Название». */
    static void ensureOneChecked(CheckBox title, CheckBox desc) {
        if (title == null) {
            return;
        }
        if (title.isChecked() || (desc != null && desc.isChecked())) {
            return;
        }
        title.setChecked(true);
    }

    static boolean isBlank(EditText edit) {
        return TextUtils.isEmpty(queryOf(edit).trim());
    }
}
