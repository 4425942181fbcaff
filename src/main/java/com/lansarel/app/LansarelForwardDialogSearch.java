package com.lansarel.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** Поле поиска в диалоге выбора получателей: фильтрует список по мере ввода. */
public final class LansarelForwardDialogSearch {

    /** A recipients adapter that shows only the rows matching the query. */
    public interface Filterable {
        void setQuery(String q);
    }

    private LansarelForwardDialogSearch() {}

    /** Joins et_forward_search (and its clear button) of the dialog view to the adapter. */
    public static void bind(View root, Filterable adapter) {
        if (root == null || adapter == null) return;
        EditText et = root.findViewById(R.id.et_forward_search);
        if (et == null) return;
        View clear = root.findViewById(R.id.btn_forward_search_clear);
        if (clear != null) {
            clear.setVisibility(View.GONE);
            clear.setOnClickListener(v -> et.setText(""));
        }
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String q = s != null ? s.toString() : "";
                adapter.setQuery(q);
                if (clear != null) clear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }
}
