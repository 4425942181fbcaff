package com.lansarel.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Runnable holding thirteen captured values: the activity, a byte array, a Uri, five strings, a
 * video, and the progress bar, text view, dialog and button. run() passes them on unchanged.
 */
public final /* synthetic */ class AccountActivity$$ExternalSyntheticLambda52 implements Runnable {
    public final /* synthetic */ AccountActivity f$0;
    public final /* synthetic */ byte[] f$1;
    public final /* synthetic */ Uri f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ LansarelApi.VideoChannelVideo f$8;
    public final /* synthetic */ ProgressBar f$9;
    public final /* synthetic */ TextView f$10;
    public final /* synthetic */ AlertDialog f$11;
    public final /* synthetic */ Button f$12;

    /**
     * Each argument goes into the field with the same position. The order must match the parameter
     * order of the target method.
     */
    public /* synthetic */ AccountActivity$$ExternalSyntheticLambda52(AccountActivity accountActivity, byte[] bytes, Uri uri, String first, String second, String third, String fourth, String fifth, LansarelApi.VideoChannelVideo video, ProgressBar progressBar, TextView textView, AlertDialog alertDialog, Button button) {
        this.f$0 = accountActivity;
        this.f$1 = bytes;
        this.f$2 = uri;
        this.f$3 = first;
        this.f$4 = second;
        this.f$5 = third;
        this.f$6 = fourth;
        this.f$7 = fifth;
        this.f$8 = video;
        this.f$9 = progressBar;
        this.f$10 = textView;
        this.f$11 = alertDialog;
        this.f$12 = button;
    }

    @Override
    public final void run() {
        // Passes all fields in field order. Reordering fields or arguments would silently swap
        // same-typed strings.
        AccountActivity.$r8$lambda$_ltVuF5qV24TYMK3nixGuAfu1ow(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
