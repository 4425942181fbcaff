/*
 * Click listener that keeps the activity, product editor inputs, save button, product id and
 * category array, and on each click passes them with the clicked view to
 * BaraholkaEditors._lambda$showProductEditor$13. All fields are final and set once in the
 * constructor, so every click forwards the same references.
 */
package com.lansarel.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** Lambda для BaraholkaEditors. */
public final class BaraholkaProductEditorClick implements View.OnClickListener {
    public final EditText nameInput;
    public final Activity activity;
    public final EditText priceInput;
    public final Button saveButton;
    public final String productId;
    public final String[] categories;
    public final EditText detailsInput;
    public final EditText contactInput;
    public final EditText locationInput;
    public final EditText quantityInput;

    /**
     * References are stored as given without null checks, so a null argument reaches the target
     * method unchanged.
     */
    public BaraholkaProductEditorClick(
            EditText nameInput,
            Activity activity,
            EditText priceInput,
            Button saveButton,
            String productId,
            String[] categories,
            EditText detailsInput,
            EditText contactInput,
            EditText locationInput,
            EditText quantityInput) {
        this.nameInput = nameInput;
        this.activity = activity;
        this.priceInput = priceInput;
        this.saveButton = saveButton;
        this.productId = productId;
        this.categories = categories;
        this.detailsInput = detailsInput;
        this.contactInput = contactInput;
        this.locationInput = locationInput;
        this.quantityInput = quantityInput;
    }

    @Override
    public void onClick(View view) {
        // The argument order must match the target's parameters exactly; the clicked view is
        // appended last.
        BaraholkaEditors._lambda$showProductEditor$13(nameInput, activity, priceInput, saveButton, productId, categories, detailsInput, contactInput, locationInput, quantityInput, view);
    }
}
