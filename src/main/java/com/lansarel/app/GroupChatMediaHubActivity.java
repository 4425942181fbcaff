/*
 * Turns the group album entry into a redirect: it reads a group id from the launching intent and
 * opens MediaGalleryListActivity in mosaic mode for all media of that group, then finishes at once
 * so it never stays on the back stack.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 群「相册」入口：直接打开 {@link MediaGalleryListActivity} 的群相册（马赛克）。
 */
public final class GroupChatMediaHubActivity extends AppCompatActivity {

    /**
     * Callers pass the group id under this key; the name extra is not read in onCreate.
     */
    public static final String EXTRA_GROUP_ID = "lansarel_gcmh_group_id";
    public static final String EXTRA_GROUP_NAME = "lansarel_gcmh_group_name";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or null extra becomes "", and surrounding spaces are trimmed, so "  g1 "
        // yields "g1" while a blank id falls into the not-found branch.
        final String groupId =
                getIntent() != null && getIntent().getStringExtra(EXTRA_GROUP_ID) != null
                        ? getIntent().getStringExtra(EXTRA_GROUP_ID).trim()
                        : "";
        if (TextUtils.isEmpty(groupId)) {
            Toast.makeText(this, R.string.group_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        startActivity(
                new Intent(this, MediaGalleryListActivity.class)
                        .putExtra("extra_media_gallery_chat_mosaic", true)
                        .putExtra("extra_media_gallery_dir", "all")
                        .putExtra("extra_media_gallery_group_id", groupId));
        finish();
    }
}
