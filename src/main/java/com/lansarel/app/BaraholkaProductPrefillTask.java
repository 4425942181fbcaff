/*
 * Runnable that, when run, hands an activity, the name and price inputs, and five option
 * checkboxes to BaraholkaEditors._lambda$showProductEditor$3. It stores view references rather
 * than values, so the target works on the live widgets as they are when run() executes.
 */
package com.lansarel.app;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

/** Lambda для BaraholkaEditors. */
public final class BaraholkaProductPrefillTask implements Runnable {
    public final Activity activity;
    public final EditText nameInput;
    public final EditText priceInput;
    public final CheckBox negotiableBox;
    public final CheckBox deliveryBox;
    public final CheckBox pickupBox;
    public final CheckBox exchangeBox;
    public final CheckBox featuredBox;

    public BaraholkaProductPrefillTask(
            Activity activity,
            EditText nameInput,
            EditText priceInput,
            CheckBox negotiableBox,
            CheckBox deliveryBox,
            CheckBox pickupBox,
            CheckBox exchangeBox,
            CheckBox featuredBox) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.priceInput = priceInput;
        this.negotiableBox = negotiableBox;
        this.deliveryBox = deliveryBox;
        this.pickupBox = pickupBox;
        this.exchangeBox = exchangeBox;
        this.featuredBox = featuredBox;
    }

    @Override
    public void run() {
        // Forwards fields in constructor order with nothing added.
        BaraholkaEditors._lambda$showProductEditor$3(activity, nameInput, priceInput, negotiableBox, deliveryBox, pickupBox, exchangeBox, featuredBox);
    }
}
