/*
 * Keeps a process-wide copy of the contact ordering together with the main carousel position, both
 * guarded by one lock so any thread reads a consistent pair. Callers replace the list with
 * setSnapshot, read independent copies with copySnapshot, and map a peer's phone or id to its
 * position with indexOfPeer.
 */
package com.lansarel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared snapshot of the contact ordering and the current main carousel position.
 */
public final class ContactsNavOrder {

    private static final Object LOCK = new Object();
    private static List<ContactItem> snapshot = new ArrayList<>();
    private static int mainCarouselIndex;

    private ContactsNavOrder() {
    }

    public static void setSnapshot(List<ContactItem> contacts) {
        synchronized (LOCK) {
            snapshot =
                    contacts != null ? new ArrayList<>(contacts) : new ArrayList<>();
            // Keeps the index within the new list: shrinking from 5 to 3 items moves index 4 to 2,
            // and an empty list yields 0.
            if (mainCarouselIndex >= snapshot.size()) {
                mainCarouselIndex = Math.max(0, snapshot.size() - 1);
            }
        }
    }

    public static List<ContactItem> copySnapshot() {
        synchronized (LOCK) {
            return new ArrayList<>(snapshot);
        }
    }

    public static void setMainCarouselIndex(int index) {
        synchronized (LOCK) {
            mainCarouselIndex = Math.max(0, index);
        }
    }

    public static int getMainCarouselIndex() {
        synchronized (LOCK) {
            return mainCarouselIndex;
        }
    }

    public static int indexOfPeer(String peerNormalizedOrId) {
        // When phone normalization returns null the trimmed raw value becomes the key, and a null
        // argument becomes the empty string.
        String key = LansarelApi.normalizePhone(peerNormalizedOrId);
        if (key == null) {
            key = peerNormalizedOrId == null ? "" : peerNormalizedOrId.trim();
        }
        synchronized (LOCK) {
            for (int i = 0; i < snapshot.size(); i++) {
                ContactItem c = snapshot.get(i);
                if (c == null || c.id == null) {
                    continue;
                }
                String id = c.id.trim();
                String np = LansarelApi.normalizePhone(id);
                if (np == null) {
                    np = id;
                }
                // A contact matches on either its normalized or its raw trimmed id; the first
                // match wins, otherwise -1.
                if (key.equals(np) || key.equals(id)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
