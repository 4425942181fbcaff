/*
 * Serves the current session through a ContentProvider query, only to a fixed list of calling
 * packages. query returns null when there is no context or the calling package is missing or not
 * on the list. Otherwise it builds a one-row cursor with token, phone, server base, a fixed
 * faces_phone value and role, with each null replaced by an empty string. The base is the working
 * base or, when that is empty, the bundled string resource, with one trailing slash removed.
 * Insert, update and delete change nothing.
 */
package com.lansarel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Сессия для аддонов. Доступ только с перечисленных packageName (иначе null).
 */
public final class LansarelSessionProvider extends ContentProvider {
    static final String AUTHORITY = "com.lansarel.app.session";

    /**
     * Exact, case-sensitive match against the caller's package name; allowing another caller means
     * adding a line here.
     */
    private static boolean isAllowedAddonCaller(String pkg) {
        return "com.lansarel.app".equals(pkg)
                || "com.lansarel.face".equals(pkg)
                || "com.lansarel.creator".equals(pkg)
                || "com.lansarel.infografika".equals(pkg)
                || "com.lansarel.abipit".equals(pkg)
                || "com.lansarel.words".equals(pkg)
                || "com.lansarel.pars".equals(pkg)
                || "com.lansarel.ozon".equals(pkg)
                || "com.lansarel.email".equals(pkg)
                || "com.lansarel.books".equals(pkg)
                || "com.lansarel.themes".equals(pkg)
                || "com.lansarel.photo".equals(pkg)
                || "com.lansarel.walkie".equals(pkg)
                || "com.lansarel.auto".equals(pkg);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        if (getContext() == null) return null;
        String callerPkg = getCallingPackage();
        // getCallingPackage names the app making this call; a null name is refused the same way as
        // an unlisted one.
        if (callerPkg == null || !isAllowedAddonCaller(callerPkg)) return null;

        MatrixCursor c = new MatrixCursor(new String[]{"token", "phone", "base", "faces_phone", "role"});
        String token = SessionPrefs.getToken(getContext());
        String phone = SessionPrefs.getPhone(getContext());
        String role = SessionPrefs.getRole(getContext());
        String base = LansarelApi.workingBase(getContext());
        if (TextUtils.isEmpty(base)) base = getContext().getString(R.string.lansarel_api_base);
        if (base != null) {
            base = base.replaceAll("/$", "");
        }
        String facePhone = "+70000000001";
        c.addRow(
                new Object[]{
                        token != null ? token : "",
                        phone != null ? phone : "",
                        base != null ? base : "",
                        facePhone,
                        role != null ? role : ""
                }
        );
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Single-item MIME type, matching the one-row cursor returned by query.
        return "vnd.android.cursor.item/vnd.com.lansarel.session";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
