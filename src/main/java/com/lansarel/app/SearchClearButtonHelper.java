/*
 * Shows a clear button beside a search field only while the field holds text. wire() attaches a
 * text watcher and a click handler that both rerun one visibility check, so the button tracks
 * typing, clearing and programmatic changes.
 */
package com.lansarel.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** Крестик сброса в поле поиска: виден только при непустом тексте. */
final class SearchClearButtonHelper {
    private SearchClearButtonHelper() {
    }

    static void wire(EditText field, View clearButton) {
        if (field == null || clearButton == null) {
            return;
        }
        // Visible only for non-empty text; a null Editable counts as empty.
        Runnable sync = () -> {
            Editable ed = field.getText();
            boolean hasText = ed != null && ed.length() > 0;
            clearButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        };
        clearButton.setOnClickListener(v -> {
            // Clearing also triggers the watcher; the explicit sync below repeats the same check.
            field.setText("");
            field.requestFocus();
            sync.run();
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sync.run();
            }
        });
        // Initial sync so text already in the field shows the button at once.
        sync.run();
    }
}
