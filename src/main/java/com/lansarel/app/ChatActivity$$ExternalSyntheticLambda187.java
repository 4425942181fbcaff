package com.lansarel.app;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class ChatActivity$$ExternalSyntheticLambda187 implements Runnable {
    public final ChatActivity activity;
    public final List list;
    public final String first;
    public final String second;
    public final String third;
    public final CountDownLatch latch;

    public ChatActivity$$ExternalSyntheticLambda187(ChatActivity chatactivity, List list, String s, String s2,
            String s3, CountDownLatch countdownlatch) {
        activity = chatactivity;
        this.list = list;
        first = s;
        second = s2;
        third = s3;
        latch = countdownlatch;
    }

    @Override
    public final void run() {
        ChatActivity.$r8$lambda$S3qrkQsQ9w8XQWEAlCC3p5wFjI8(activity, list, first, second, third, latch);
    }
}
