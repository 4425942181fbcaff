/*
 * Runnable carrying a product snapshot: photo URIs to keep and to remove, text values as plain
 * strings, four boolean options, product and store ids, and offer items. It also carries the
 * activity, a Done callback and an executor, and run() forwards everything to
 * BaraholkaEditors._lambda$saveProduct$41. Unlike the editor listeners, which hold EditText views,
 * the text here is captured as strings at construction, so later edits to the form do not change
 * what this task passes on.
 */
package com.lansarel.app;

import android.app.Activity;
import android.net.Uri;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

/** Lambda для BaraholkaEditors. */
public final class BaraholkaProductSaveTask implements Runnable {
    /**
     * Both photo lists are held by reference, so additions or removals made before run() are what
     * the target receives.
     */
    public final ArrayList<Uri> photos;
    public final ArrayList<Uri> removedPhotos;
    public final String title;
    public final String price;
    public final String description;
    public final String category;
    public final String condition;
    public final String currency;
    public final String contact;
    public final String location;
    /**
     * Primitive flags are copied at construction and cannot change afterwards.
     */
    public final boolean negotiable;
    public final boolean delivery;
    public final boolean pickup;
    public final boolean exchange;
    public final String productId;
    public final JSONArray offerItems;
    public final Activity activity;
    public final String storeId;
    public final BaraholkaEditors.Done done;
    public final ExecutorService executor;

    public BaraholkaProductSaveTask(
            ArrayList<Uri> photos,
            ArrayList<Uri> removedPhotos,
            String title,
            String price,
            String description,
            String category,
            String condition,
            String currency,
            String contact,
            String location,
            boolean negotiable,
            boolean delivery,
            boolean pickup,
            boolean exchange,
            String productId,
            JSONArray offerItems,
            Activity activity,
            String storeId,
            BaraholkaEditors.Done done,
            ExecutorService executor) {
        this.photos = photos;
        this.removedPhotos = removedPhotos;
        this.title = title;
        this.price = price;
        this.description = description;
        this.category = category;
        this.condition = condition;
        this.currency = currency;
        this.contact = contact;
        this.location = location;
        this.negotiable = negotiable;
        this.delivery = delivery;
        this.pickup = pickup;
        this.exchange = exchange;
        this.productId = productId;
        this.offerItems = offerItems;
        this.activity = activity;
        this.storeId = storeId;
        this.done = done;
        this.executor = executor;
    }

    @Override
    public void run() {
        // The argument order matches the field order exactly, which must stay in sync with the
        // target's signature.
        BaraholkaEditors._lambda$saveProduct$41(photos, removedPhotos, title, price, description, category, condition, currency, contact, location, negotiable, delivery, pickup, exchange, productId, offerItems, activity, storeId, done, executor);
    }
}
