/*
 * Runnable that captures an activity, store and product ids, categories, title, phone, a progress
 * UI object, five input fields, a submit button and an executor. run() calls
 * BaraholkaEditors._lambda$showProductEditor$12 with them in constructor order. It does no
 * threading of its own; the thread it runs on is whichever one posts or executes it.
 */
package com.lansarel.app;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;

/** Lambda для BaraholkaEditors. */
public final class BaraholkaProductEditorTask implements Runnable {
    public final Activity activity;
    public final String storeId;
    public final String productId;
    public final String[] categories;
    public final String title;
    public final String phone;
    public final BaraholkaEditors.PullProgressUi progressUi;
    public final EditText nameInput;
    public final EditText priceInput;
    public final EditText detailsInput;
    public final EditText contactInput;
    public final EditText locationInput;
    public final Button submitButton;
    /**
     * Only carried to the target method; run() does not submit anything to it.
     */
    public final ExecutorService executor;

    public BaraholkaProductEditorTask(
            Activity activity,
            String storeId,
            String productId,
            String[] categories,
            String title,
            String phone,
            BaraholkaEditors.PullProgressUi progressUi,
            EditText nameInput,
            EditText priceInput,
            EditText detailsInput,
            EditText contactInput,
            EditText locationInput,
            Button submitButton,
            ExecutorService executor) {
        this.activity = activity;
        this.storeId = storeId;
        this.productId = productId;
        this.categories = categories;
        this.title = title;
        this.phone = phone;
        this.progressUi = progressUi;
        this.nameInput = nameInput;
        this.priceInput = priceInput;
        this.detailsInput = detailsInput;
        this.contactInput = contactInput;
        this.locationInput = locationInput;
        this.submitButton = submitButton;
        this.executor = executor;
    }

    @Override
    public void run() {
        // Arguments mirror the constructor order, so adding a field means changing the
        // constructor, this call and the target together.
        BaraholkaEditors._lambda$showProductEditor$12(activity, storeId, productId, categories, title, phone, progressUi, nameInput, priceInput, detailsInput, contactInput, locationInput, submitButton, executor);
    }
}
