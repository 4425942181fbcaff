package com.lansarel.app;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.util.List;

/**
 * Runnable holding seventeen captured values: the activity, six strings, six lists, a Uri, a view
 * and two edit texts. run() forwards them unchanged to a static AccountActivity method.
 */
public final /* synthetic */ class AccountActivity$$ExternalSyntheticLambda66 implements Runnable {
    public final /* synthetic */ AccountActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ List f$7;
    public final /* synthetic */ List f$8;
    public final /* synthetic */ List f$9;
    public final /* synthetic */ List f$10;
    public final /* synthetic */ List f$11;
    public final /* synthetic */ List f$12;
    public final /* synthetic */ Uri f$13;
    public final /* synthetic */ View f$14;
    public final /* synthetic */ EditText f$15;
    public final /* synthetic */ EditText f$16;

    /**
     * The six strings and six lists share a type, so a swapped argument still compiles. Keep the
     * positions matched to the target method's parameters.
     */
    public /* synthetic */ AccountActivity$$ExternalSyntheticLambda66(AccountActivity accountActivity, String first, String second, String third, String fourth, String fifth, String sixth, List firstList, List secondList, List thirdList, List fourthList, List fifthList, List sixthList, Uri uri, View view, EditText firstEditText, EditText secondEditText) {
        this.f$0 = accountActivity;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = third;
        this.f$4 = fourth;
        this.f$5 = fifth;
        this.f$6 = sixth;
        this.f$7 = firstList;
        this.f$8 = secondList;
        this.f$9 = thirdList;
        this.f$10 = fourthList;
        this.f$11 = fifthList;
        this.f$12 = sixthList;
        this.f$13 = uri;
        this.f$14 = view;
        this.f$15 = firstEditText;
        this.f$16 = secondEditText;
    }

    @Override
    public final void run() {
        // Forwards fields in declaration order. The lists go on as the same references, not
        // copies.
        AccountActivity.$r8$lambda$djsaHso9TPDTQdZl5SBDVaJM49M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16);
    }
}
