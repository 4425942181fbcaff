package com.lansarel.app;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class ChatJumpPageMerge implements Runnable {
    public final ChatActivity activity;
    public final List page;
    public final String targetId;
    public final String before;
    public final String nextBefore;
    public final CountDownLatch latch;

    public ChatJumpPageMerge(ChatActivity activity, List page, String targetId, String before,
            String nextBefore, CountDownLatch latch) {
        this.activity = activity;
        this.page = page;
        this.targetId = targetId;
        this.before = before;
        this.nextBefore = nextBefore;
        this.latch = latch;
    }

    @Override
    public final void run() {
        ChatActivity.mergeJumpPage(activity, page, targetId, before, nextBefore, latch);
    }
}
