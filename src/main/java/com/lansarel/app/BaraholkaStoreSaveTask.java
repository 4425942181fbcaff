/*
 * Runnable holding a store snapshot as plain values: isNew, store id, name, description, city,
 * address, phone, website, hours, email, logo URL, agreement flag, category and offer items. It
 * also holds the activity, owner phone key, a logo URI, a Done callback and an executor. run()
 * passes them all to BaraholkaEditors._lambda$saveStore$47 in declaration order. String and
 * boolean values are fixed at construction, so later form edits do not affect them.
 */
package com.lansarel.app;

import android.app.Activity;
import android.net.Uri;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

/** Lambda для BaraholkaEditors. */
public final class BaraholkaStoreSaveTask implements Runnable {
    public final boolean isNew;
    public final String storeId;
    public final String name;
    public final String description;
    public final String city;
    public final String address;
    public final String phone;
    public final String website;
    public final String hours;
    public final String email;
    /**
     * Both a logo URL string and a logo Uri are carried; this class forwards both without choosing
     * between them.
     */
    public final String logoUrl;
    public final boolean agreed;
    public final String category;
    public final JSONArray offerItems;
    public final Activity activity;
    public final String ownerPhoneKey;
    public final Uri logoUri;
    public final BaraholkaEditors.Done done;
    public final ExecutorService executor;

    public BaraholkaStoreSaveTask(
            boolean isNew,
            String storeId,
            String name,
            String description,
            String city,
            String address,
            String phone,
            String website,
            String hours,
            String email,
            String logoUrl,
            boolean agreed,
            String category,
            JSONArray offerItems,
            Activity activity,
            String ownerPhoneKey,
            Uri logoUri,
            BaraholkaEditors.Done done,
            ExecutorService executor) {
        this.isNew = isNew;
        this.storeId = storeId;
        this.name = name;
        this.description = description;
        this.city = city;
        this.address = address;
        this.phone = phone;
        this.website = website;
        this.hours = hours;
        this.email = email;
        this.logoUrl = logoUrl;
        this.agreed = agreed;
        this.category = category;
        this.offerItems = offerItems;
        this.activity = activity;
        this.ownerPhoneKey = ownerPhoneKey;
        this.logoUri = logoUri;
        this.done = done;
        this.executor = executor;
    }

    @Override
    public void run() {
        // Every field is forwarded in constructor order; adding a field needs matching changes
        // here and in the target.
        BaraholkaEditors._lambda$saveStore$47(isNew, storeId, name, description, city, address, phone, website, hours, email, logoUrl, agreed, category, offerItems, activity, ownerPhoneKey, logoUri, done, executor);
    }
}
