package com.lansarel.app;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.util.List;

/**
 * Runnable holding seventeen captured values: the activity, six strings, six lists, a Uri, a view
 * and two edit texts. run() forwards them unchanged to a static AccountActivity method.
 */
public final class AccountSaveFieldsTask implements Runnable {
    public final AccountActivity activity;
    public final String phone;
    public final String nameFinal;
    public final String city;
    public final String comment;
    public final String website;
    public final String userActivity;
    public final List phonesJson;
    public final List waJson;
    public final List tgJson;
    public final List igJson;
    public final List ytJson;
    public final List emJson;
    public final Uri pendingAvatarUri;
    public final View btnSave;
    public final EditText etCommentField;
    public final EditText etWebsiteField;

    /**
     * The six strings and six lists share a type, so a swapped argument still compiles. Keep the
     * positions matched to the target method's parameters.
     */
    public AccountSaveFieldsTask(AccountActivity activity, String phone, String nameFinal, String city, String comment, String website, String userActivity, List phonesJson, List waJson, List tgJson, List igJson, List ytJson, List emJson, Uri pendingAvatarUri, View btnSave, EditText etCommentField, EditText etWebsiteField) {
        this.activity = activity;
        this.phone = phone;
        this.nameFinal = nameFinal;
        this.city = city;
        this.comment = comment;
        this.website = website;
        this.userActivity = userActivity;
        this.phonesJson = phonesJson;
        this.waJson = waJson;
        this.tgJson = tgJson;
        this.igJson = igJson;
        this.ytJson = ytJson;
        this.emJson = emJson;
        this.pendingAvatarUri = pendingAvatarUri;
        this.btnSave = btnSave;
        this.etCommentField = etCommentField;
        this.etWebsiteField = etWebsiteField;
    }

    @Override
    public final void run() {
        // Forwards fields in declaration order. The lists go on as the same references, not
        // copies.
        AccountActivity.saveAccountFields(this.activity, this.phone, this.nameFinal, this.city, this.comment, this.website, this.userActivity, this.phonesJson, this.waJson, this.tgJson, this.igJson, this.ytJson, this.emJson, this.pendingAvatarUri, this.btnSave, this.etCommentField, this.etWebsiteField);
    }
}
