/*
 * Dialog button listener for the product editor. It captures the product's text inputs, two radio
 * buttons, five option checkboxes, the category array, a selected-category set, the product id,
 * the activity and a Done callback. onClick passes all of them, followed by the dialog and the
 * pressed button index, to BaraholkaEditors._lambda$showProductEditor$14. Views and the set are
 * held by reference, so the target sees their state at click time, not at construction.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Set;

/** Lambda для BaraholkaEditors. */
public final class BaraholkaProductEditorDialogClick implements DialogInterface.OnClickListener {
    public final EditText nameInput;
    public final RadioButton radioOne;
    public final RadioButton radioTwo;
    public final Activity activity;
    public final String productId;
    public final String[] categories;
    public final EditText priceInput;
    public final EditText detailsInput;
    public final EditText contactInput;
    public final EditText locationInput;
    public final CheckBox negotiableBox;
    public final CheckBox deliveryBox;
    public final CheckBox pickupBox;
    public final CheckBox exchangeBox;
    public final CheckBox featuredBox;
    /**
     * Same set object as the caller's, not a copy; entries added or removed before the click are
     * what gets forwarded.
     */
    public final Set<String> selected;
    /**
     * The completion callback is passed through untouched; this class never calls it itself.
     */
    public final BaraholkaEditors.Done done;

    public BaraholkaProductEditorDialogClick(
            EditText nameInput,
            RadioButton radioOne,
            RadioButton radioTwo,
            Activity activity,
            String productId,
            String[] categories,
            EditText priceInput,
            EditText detailsInput,
            EditText contactInput,
            EditText locationInput,
            CheckBox negotiableBox,
            CheckBox deliveryBox,
            CheckBox pickupBox,
            CheckBox exchangeBox,
            CheckBox featuredBox,
            Set<String> selected,
            BaraholkaEditors.Done done) {
        this.nameInput = nameInput;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.activity = activity;
        this.productId = productId;
        this.categories = categories;
        this.priceInput = priceInput;
        this.detailsInput = detailsInput;
        this.contactInput = contactInput;
        this.locationInput = locationInput;
        this.negotiableBox = negotiableBox;
        this.deliveryBox = deliveryBox;
        this.pickupBox = pickupBox;
        this.exchangeBox = exchangeBox;
        this.featuredBox = featuredBox;
        this.selected = selected;
        this.done = done;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the DialogInterface button constant (BUTTON_POSITIVE is -1), forwarded with the
        // dialog so the target can tell which button was pressed.
        BaraholkaEditors._lambda$showProductEditor$14(nameInput, radioOne, radioTwo, activity, productId, categories, priceInput, detailsInput, contactInput, locationInput, negotiableBox, deliveryBox, pickupBox, exchangeBox, featuredBox, selected, done, dialog, which);
    }
}
