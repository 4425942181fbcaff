/*
 * Keeps click counters per key in a private SharedPreferences store and uses them to reorder
 * shortcut buttons. count bumps one key, score sums a button's keys, and sortSlots ranks the
 * parent's buttons by score and puts them back into the child indices they held.
 */
package com.lansarel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Conta cliques simples para ordenar atalhos sem analytics externo. */
final class HubUsage {

    private static final String PREFS = "hub_usage";

    private HubUsage() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void count(Context context, String key) {
        if (TextUtils.isEmpty(key)) return;
        SharedPreferences sp = prefs(context);
        // A missing key reads as 0, so the first click stores 1.
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    }

    static int score(Context context, String... keys) {
        SharedPreferences sp = prefs(context);
        int total = 0;
        for (String key : keys) total += sp.getInt(key, 0);
        return total;
    }

    /**
     * Reordena por uso apenas os botões existentes dentro do pai, reaproveitando as
     * posições que eles já ocupavam. Filhos não gerenciados ficam nas posições originais.
     */
    static void sortSlots(Context context, ViewGroup parent, View[] views, String[][] keys) {
        if (parent == null) return;
        List<View> managed = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (v == null || v.getParent() != parent) continue;
            managed.add(v);
            // keys[i] belongs to views[i], so keys needs at least as many entries as views.
            scores.add(score(context, keys[i]));
            slots.add(parent.indexOfChild(v));
        }
        if (managed.size() < 2) return;
        Collections.sort(slots);
        List<View> original = new ArrayList<>(managed);
        Collections.sort(original, (a, b) -> Integer.compare(parent.indexOfChild(a), parent.indexOfChild(b)));
        List<View> wanted = new ArrayList<>(original);
        // Highest score first; the stable sort keeps ties in their current screen order.
        Collections.sort(wanted, (a, b) -> Integer.compare(
                scores.get(managed.indexOf(b)), scores.get(managed.indexOf(a))));
        if (wanted.equals(original)) return;
        for (View v : wanted) parent.removeView(v);
        // Example: buttons at slots 1 and 4 scoring 2 and 5 are removed, then the 5 goes to 1 and
        // the 2 to 4; ascending slots keep each index valid.
        for (int i = 0; i < wanted.size(); i++) parent.addView(wanted.get(i), slots.get(i));
    }
}
