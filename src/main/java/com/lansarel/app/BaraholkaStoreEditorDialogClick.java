/*
 * Dialog button listener for the store editor. It captures eight text inputs, two radio buttons,
 * an agreement checkbox, a selected-category set, a photo URI array, the store id, an isNew flag,
 * the activity and a Done callback. On click it passes them, followed by the dialog and the button
 * index, to BaraholkaEditors._lambda$showStoreEditor$19. Views, the set and the array are kept by
 * reference, so the target reads their contents as they stand when the button is pressed.
 */
package com.lansarel.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Set;

/** Lambda для BaraholkaEditors. */
public final class BaraholkaStoreEditorDialogClick implements DialogInterface.OnClickListener {
    public final EditText nameInput;
    public final RadioButton radioOne;
    public final RadioButton radioTwo;
    public final Activity activity;
    public final String storeId;
    /**
     * A primitive fixed at construction; the same value is forwarded on every click.
     */
    public final boolean isNew;
    public final EditText phoneInput;
    public final EditText cityInput;
    public final EditText addressInput;
    public final EditText descriptionInput;
    public final EditText contactInput;
    public final EditText websiteInput;
    public final EditText hoursInput;
    public final EditText extraInput;
    public final CheckBox agreeBox;
    public final Set<String> selected;
    /**
     * Arrays are not copied, so an element assigned after this listener is built is still visible
     * at click time.
     */
    public final Uri[] photoUris;
    public final BaraholkaEditors.Done done;

    public BaraholkaStoreEditorDialogClick(
            EditText nameInput,
            RadioButton radioOne,
            RadioButton radioTwo,
            Activity activity,
            String storeId,
            boolean isNew,
            EditText phoneInput,
            EditText cityInput,
            EditText addressInput,
            EditText descriptionInput,
            EditText contactInput,
            EditText websiteInput,
            EditText hoursInput,
            EditText extraInput,
            CheckBox agreeBox,
            Set<String> selected,
            Uri[] photoUris,
            BaraholkaEditors.Done done) {
        this.nameInput = nameInput;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.activity = activity;
        this.storeId = storeId;
        this.isNew = isNew;
        this.phoneInput = phoneInput;
        this.cityInput = cityInput;
        this.addressInput = addressInput;
        this.descriptionInput = descriptionInput;
        this.contactInput = contactInput;
        this.websiteInput = websiteInput;
        this.hoursInput = hoursInput;
        this.extraInput = extraInput;
        this.agreeBox = agreeBox;
        this.selected = selected;
        this.photoUris = photoUris;
        this.done = done;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and which are appended after the captured values; the order must match the
        // target's parameters.
        BaraholkaEditors._lambda$showStoreEditor$19(nameInput, radioOne, radioTwo, activity, storeId, isNew, phoneInput, cityInput, addressInput, descriptionInput, contactInput, websiteInput, hoursInput, extraInput, agreeBox, selected, photoUris, done, dialog, which);
    }
}
