/*
 * Builds and shows a reaction-picker dialog whose parts are a search field, a row of stickers and
 * emoji loaded from ReactionEmojiFreqPrefs, a horizontally scrolling strip of category tabs, and a
 * fixed-height grid for the selected category. show() assembles the views and wires three
 * Runnables: rebuildFrequentRow, fillGrid and rebuildTabs. The search text, selected tab index,
 * category array and dialog reference are kept in one-element arrays that these lambdas share.
 * Typing re-filters both the frequent row and the grid. Changing the sort mode from the title
 * button rebuilds the categories, tabs and grid. Tapping any cell passes its string to the
 * caller's listener and then dismisses the dialog.
 */
package com.lansarel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Выбор реакции на сообщение чата: поиск, часто используемые и вкладки категорий с прокруткой пальцем.
 * Первая вкладка — часто используемые, далее текстовые стикеры и категории эмодзи.
 */
public final class ChatReactionPicker {

    /**
     * Each entry is an emoji, one space, then a caption; fillEmojiGrid splits at the first space
     * to draw the icon above the caption. The first 12 entries are the fallback content of the
     * frequent tab when nothing is returned from preferences.
     */
    private static final String[] REPLY_PICTURES = {
            "👍 Понял", "✅ Согласен", "❌ Не согласен", "📝 Приму к сведению", "⏳ Жду давно",
            "👌 Хорошо", "🙏 Спасибо", "🙏 Благодарю", "😂 Смешно", "😢 Жаль",
            "🔥 Супер", "🤩 Офигенно", "😎 Круто", "✨ Чудесно", "👀 Посмотрю",
            "📞 Перезвоню", "⏰ Позже", "⏰ Попозже сделаю", "🤔 Подумаю", "❤️ Рад",
            "🎉 Отлично", "💪 Сделаю", "🔥 Сварил", "📦 Партию изготовил", "🏭 Делаю партию",
            "🚀 Приступаю к выполнению", "🙌 Поддерживаю", "😕 Не уверен", "🚫 Нельзя",
            "📌 Запомнил", "💡 Идея!", "🤝 Договорились", "😴 Устал", "🚀 Вперёд!",
            "😅 Извини", "💯 Именно так", "👏 Молодец", "😮 Удивлён", "🤗 Обнимаю",
            "📦 По партии провел", "📐 Образец утвердил", "🏆 Отличная работа",
            "🙏 Спасибо за труд", "🤖 Я не робот", "😍 Круто смотрится", "😴 Пойду отдохну",
            "💪 Буду выполнять", "✅ Все понимаю и действую", "🚀 Прорвемся",
            "🔥 Сварка отличная", "❤️ Мы энтузиасты своего дела", "🎨 Я творец", "🎯 Точность и надежность",
            "⭐ Добавить в избранное", "➡️ Переслать", "✏️ Редактировать"
    };

    /**
     * Sticker set for the "Отчёт" tab. It shares several entries with REPLY_PICTURES, and
     * allTextStickers collapses those duplicates.
     */
    private static final String[] REPORT_PICTURES = {
            "✅ Сделано", "🤔 Буду думать", "🏁 Задание выполнено", "🫡 Есть сэр", "👔 Да, Boss",
            "🚀 Приступаю к выполнению", "🔥 Сварил", "📦 Партию изготовил", "🏭 Делаю партию",
            "🙏 Благодарю", "🤩 Офигенно", "😎 Круто", "✨ Чудесно", "⏰ Попозже сделаю",
            "📌 Задание понял", "📐 Утвердил образец", "💪 Я справился", "📤 Отчёт отправил",
            "📊 Сдал работу", "🔍 На проверке", "⏳ В работе", "📝 Жду правки",
            "✨ Готово к сдаче", "🔁 Переделал", "📎 Образец приложил", "🎯 Цель закрыта",
            "📣 Докладываю", "🏆 Выполнил в срок", "📬 Отчёт принят", "🙋 Нужна помощь",
            "📷 Фотоотчёт", "✅ Сдал без замечаний"
    };

    /** Стикеры текущей рабочей активности. */
    private static final String[] ACTIVITY_PICTURES = {
            "💻 Кодю", "🐛 Правлю баг", "⚡ Срочная задача", "🧪 Тестирую",
            "📦 Собираю релиз", "🔧 Настраиваю", "📡 На связи", "🌙 Ночная смена",
            "📥 Принял задачу", "📤 Сдал этап", "🚧 Блокер", "☕ Короткий перерыв",
            "🧩 Пишу патч", "🚀 Деплою", "👀 Ревью кода", "🔥 Внезапный фикс",
    };

    /**
     * Callback receiving the exact string of the tapped cell, whether that is a bare emoji or a
     * full "emoji caption" sticker.
     */
    public interface OnEmojiPicked {
        void onEmojiPicked(String emoji);
    }

    /**
     * One tab of the picker. The title is shown on the tab, the emojis fill the grid, and
     * wideStickers switches the grid between two wide captioned chips per row and eight square
     * cells per row.
     */
    static final class Cat {
        final String title;
        final String[] emojis;
        /** Широкие кнопки для текстовых «стикеров». */
        final boolean wideStickers;

        /**
         * Plain emoji categories use this form, so they get the eight-per-row square grid.
         */
        Cat(String title, String[] emojis) {
            this(title, emojis, false);
        }

        Cat(String title, String[] emojis, boolean wideStickers) {
            this.title = title;
            this.emojis = emojis;
            this.wideStickers = wideStickers;
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ChatReactionPicker() {
    }

    /**
     * Puts a freshly built frequent category at index 0, ahead of the shared CATS_STATIC entries,
     * so selected index 0 always means the frequent tab. The tab title follows the stored sort
     * mode, and any unrecognised mode is labelled as frequent. Because it is called again by
     * rebuildTabs, a sort change is reflected in both the title and the contents.
     */
    private static Cat[] buildCats(Context context) {
        List<String> frequent = ReactionEmojiFreqPrefs.pickerStickers(context, 24);
        // The frequent tab is never empty: if preferences yield nothing, it shows
        // REPLY_PICTURES[0..11].
        if (frequent.isEmpty()) {
            int n = Math.min(12, REPLY_PICTURES.length);
            for (int i = 0; i < n; i++) frequent.add(REPLY_PICTURES[i]);
        }
        String sort = ReactionEmojiFreqPrefs.getPickerSort(context);
        String freqTitle;
        if ("recent".equals(sort)) {
            freqTitle = "🕒 Недавно";
        } else if ("alpha".equals(sort)) {
            freqTitle = "🔤 А→Я";
        } else if ("date".equals(sort)) {
            freqTitle = "📅 Дата";
        } else {
            freqTitle = "⭐ Частые";
        }
        // Marked wide because its entries are captioned stickers taken from pickerStickers.
        Cat freqCat = new Cat(freqTitle, frequent.toArray(new String[0]), true);
        // CATS_STATIC is declared textually below, but static initialisation finishes before any
        // call to this method, so the array is already filled here.
        Cat[] rest = CATS_STATIC;
        Cat[] all = new Cat[1 + rest.length];
        all[0] = freqCat;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static final Cat[] CATS_STATIC = new Cat[]{
            new Cat("🖼 Ответы картинками", REPLY_PICTURES, true),
            new Cat("📋 Отчёт", REPORT_PICTURES, true),
            new Cat("⚡ Активность", ACTIVITY_PICTURES, true),
            new Cat("⭐ Главная", new String[]{
                    "👍", "❤️", "😂", "😮", "😢", "😡", "🔥", "🎉", "👏", "💯",
                    "😍", "🤣", "🙏", "✨", "⭐", "✅", "🤝", "👀", "🙌", "💪",
                    "😎", "🥳", "🤔", "😭", "🚀", "💡", "🎯", "🌟", "☕", "🌈", "🦄", "🍕"
            }),
            new Cat("😊 Эмоции", new String[]{
                    "😀", "😃", "😄", "😁", "😆", "😅", "🤣", "😂", "🙂", "😉",
                    "😊", "😇", "🥰", "😍", "🤩", "😘", "😋", "😛", "😜", "🤪",
                    "🤗", "🤭", "🤫", "🤔", "😐", "😏", "😒", "🙄", "😬", "😔",
                    "😪", "😴", "😷", "🤒", "🤢", "🥵", "🥶", "🤯", "🤠", "🥳",
                    "😎", "🤓", "😕", "😟", "😮", "😯", "😲", "😳", "🥺", "😢",
                    "😭", "😱", "😤", "😡", "😠", "🤬", "😈", "💀", "💩", "🤡",
                    "👻", "👽", "🤖", "😺", "😻", "😼"
            }),
            new Cat("🐾 Животные", new String[]{
                    "🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯",
                    "🦁", "🐮", "🐷", "🐸", "🐵", "🙈", "🙉", "🙊", "🐔", "🐧",
                    "🐦", "🐤", "🦆", "🦅", "🦉", "🦇", "🐺", "🦄", "🐝", "🦋",
                    "🐞", "🐢", "🐍", "🐙", "🐬", "🐳", "🦈", "🐘", "🦒", "🦓", "🦔"
            }),
            new Cat("🎉 Праздники", new String[]{
                    "🎉", "🎊", "🎈", "🎁", "🎀", "🎂", "🍰", "🧁", "🍾", "🥂",
                    "🍻", "🥳", "🎄", "🎅", "⛄", "❄", "🎆", "🎇", "✨", "🌟",
                    "🎃", "👻", "💐", "🌹", "🌺", "🌻", "🌷", "🌸"
            }),
            new Cat("🧸 Игрушки", new String[]{
                    "🧸", "🎁", "🎮", "🕹️", "🎲", "🧩", "🪀", "🪁", "🎯", "🎳",
                    "🎴", "🀄", "🪆", "🪄", "🪅", "🪩", "🎸", "🎹", "🥁", "🎺",
                    "🎻", "🎤", "🎧", "🎬"
            }),
            new Cat("💻 Код", new String[]{
                    "💻", "🖥️", "⌨️", "🖱️", "💾", "📱", "📡", "🛰️", "🔌", "🔋",
                    "⚙️", "🛠️", "🔧", "🔩", "🧰", "🧪", "🧬", "📶", "🔐", "🔑",
                    "🗝️", "🧾", "🗂️", "📁"
            }),
            new Cat("🤖 ИИ", new String[]{
                    "🤖", "🧠", "💡", "✨", "🔮", "📊", "📈", "📉", "🧮", "🧿",
                    "💫", "🌌", "🔬", "⚗️", "🛰️", "📡", "💻", "🖥️", "📱", "🕹️"
            }),
            new Cat("❤️ Здоровье", new String[]{
                    "❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎", "💔",
                    "💕", "💞", "💗", "💖", "💊", "💉", "🩹", "🩺", "🏃", "🥗",
                    "🍎", "🥦", "🥑", "🍉", "🍓", "🍵", "💧", "🧘", "😴", "🥱"
            }),
            new Cat("⚽ Спорт", new String[]{
                    "⚽", "🏀", "🏈", "⚾", "🎾", "🏐", "🏉", "🥏", "🎱", "🏓",
                    "🏸", "🏒", "🥅", "⛳", "🏹", "🎣", "🥊", "🥋", "⛸️", "🎿",
                    "⛷️", "🏂", "🪂", "🏋️", "🤸", "⛹️", "🤾", "🏌️", "🏇", "🧘",
                    "🏄", "🏊", "🚴", "🚵", "🏆", "🥇", "🥈", "🥉", "🏅", "🎖️"
            }),
    };

    /**
     * Must be called with a Context able to host an AlertDialog. The listener is invoked at most
     * once per tap, and the dialog closes right after it.
     */
    public static void show(Context context, OnEmojiPicked listener) {
        // dp converts density-independent units to pixels. For example, 12 dp at density 2.0 gives
        // 24 px of outer padding.
        int dp = dp(context, 12);
        int dpGap = dp(context, 6);
        int cellSize = dp(context, 40);

        // Lambdas can only capture effectively final locals, so mutable state shared between the
        // Runnables lives in one-element arrays. This holder is replaced each time rebuildTabs
        // calls buildCats.
        final Cat[][] catHolder = new Cat[1][];
        catHolder[0] = buildCats(context);

        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp, dp, dp, dp);

        // The dialog is created only at the end of show(), but the cell click wrapper and the tab
        // touch listener are built earlier and read it through this holder. By the time a user can
        // tap, it is set.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        // Notifies the caller first, then closes the dialog, so the listener runs while the dialog
        // is still showing.
        ChatReactionPicker.OnEmojiPicked wrapped = emoji -> {
            listener.onEmojiPicked(emoji);
            AlertDialog dlg = dialogRef[0];
            if (dlg != null) dlg.dismiss();
        };

        // Строка поиска
        final String[] searchQuery = {""};
        EditText searchField = new EditText(context);
        searchField.setHint(R.string.chat_react_search_hint);
        searchField.setTextColor(Color.parseColor("#FFE6EDF3"));
        searchField.setHintTextColor(Color.parseColor("#FF90A4AE"));
        searchField.setSingleLine(true);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchField.setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8));
        GradientDrawable searchBg = new GradientDrawable();
        searchBg.setColor(Color.parseColor("#FF243040"));
        searchBg.setCornerRadius(dp(context, 8));
        searchBg.setStroke(dp(context, 1), Color.parseColor("#FF455A64"));
        searchField.setBackground(searchBg);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width, content-high search
        // box.
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, -2);
        searchLp.bottomMargin = dpGap;
        wrap.addView(searchField, searchLp);

        // Строка часто используемых
        LinearLayout frequentRow = new LinearLayout(context);
        frequentRow.setOrientation(LinearLayout.VERTICAL);
        // Stays empty when neither stickers nor plain emoji survive the current search;
        // rebuildFrequentRow then adds nothing.
        wrap.addView(frequentRow);

        // Строка вкладок со стрелками-краями
        LinearLayout tabRowOuter = new LinearLayout(context);
        tabRowOuter.setOrientation(LinearLayout.HORIZONTAL);
        tabRowOuter.setGravity(Gravity.CENTER_VERTICAL);

        TextView arrowLeft = makeScrollArrow(context, "‹");
        TextView arrowRight = makeScrollArrow(context, "›");

        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabScroll.setHorizontalScrollBarEnabled(true);
        tabScroll.setFillViewport(false);
        tabScroll.setSmoothScrollingEnabled(true);
        tabScroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        tabScroll.setNestedScrollingEnabled(true);
        // Пока палец на вкладках, родители не перехватывают жест
        tabScroll.setOnTouchListener((v, ev) -> {
            int action = ev.getActionMasked();
            if (action == android.view.MotionEvent.ACTION_DOWN
                    || action == android.view.MotionEvent.ACTION_MOVE) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // То же для родителя decorView диалога
                if (dialogRef[0] != null && dialogRef[0].getWindow() != null) {
                    View decor = dialogRef[0].getWindow().getDecorView();
                    if (decor != null) decor.getParent().requestDisallowInterceptTouchEvent(true);
                }
            } else if (action == android.view.MotionEvent.ACTION_UP
                    || action == android.view.MotionEvent.ACTION_CANCEL) {
                // Releasing the request on lift or cancel lets the vertical grid scroller and the
                // dialog intercept later gestures again.
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the event to HorizontalScrollView's own handling, so the
            // listener only adjusts interception and does not consume the swipe.
            return false;
        });
        LinearLayout tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);
        tabStrip.setPadding(0, 0, dp(context, 8), 0);
        // The strip wraps its content, so it can grow wider than the scroller and become
        // scrollable. The right padding keeps the last tab off the edge.
        tabScroll.addView(tabStrip, new FrameLayout.LayoutParams(-2, -2));

        // Zero width with weight 1 makes the scroller take all space left between the two arrow
        // buttons.
        LinearLayout.LayoutParams tabScrollLp = new LinearLayout.LayoutParams(
                0, -2, 1f);
        tabRowOuter.addView(arrowLeft);
        tabRowOuter.addView(tabScroll, tabScrollLp);
        tabRowOuter.addView(arrowRight);
        wrap.addView(tabRowOuter, new LinearLayout.LayoutParams(-1, -2));

        TextView swipeHint = new TextView(context);
        swipeHint.setText("← листайте вкладки пальцем →");
        swipeHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        swipeHint.setTextColor(Color.parseColor("#FF90A4AE"));
        swipeHint.setGravity(Gravity.CENTER);
        swipeHint.setPadding(0, dp(context, 4), 0, 0);
        wrap.addView(swipeHint);

        ScrollView gridScroll = new ScrollView(context);
        gridScroll.setNestedScrollingEnabled(true);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        gridScroll.addView(grid);
        // The grid area has a fixed 300 dp height, so long categories scroll inside it instead of
        // growing the dialog.
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, dp(context, 300));
        gridLp.topMargin = dp;
        wrap.addView(gridScroll, gridLp);

        // Index into catHolder[0]; 0 is the frequent tab built by buildCats.
        final int[] selectedIndex = {0};

        // Генератор строки часто-используемых
        Runnable rebuildFrequentRow = () -> {
            // Cleared on every run so repeated searches or sort changes never stack duplicate
            // sections.
            frequentRow.removeAllViews();
            List<String> stickers = filterBySearch(
                    ReactionEmojiFreqPrefs.pickerStickers(context, 12), searchQuery[0]);
            List<String> plain = filterBySearch(
                    ReactionEmojiFreqPrefs.pickerPlain(context, 16), searchQuery[0]);
            // With nothing to show, the method returns before adding the label and divider,
            // leaving the row collapsed.
            if (stickers.isEmpty() && plain.isEmpty()) return;
            // Заголовок
            TextView label = new TextView(context);
            String sortMode = ReactionEmojiFreqPrefs.getPickerSort(context);
            if ("recent".equals(sortMode)) {
                label.setText(R.string.chat_react_sort_recent);
            } else if ("alpha".equals(sortMode)) {
                label.setText(R.string.chat_react_sort_alpha);
            } else if ("date".equals(sortMode)) {
                label.setText(R.string.chat_react_sort_date);
            } else {
                label.setText(R.string.chat_react_sort_freq);
            }
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTextColor(Color.parseColor("#FF90A4AE"));
            label.setPadding(0, 0, 0, dp(context, 4));
            frequentRow.addView(label);
            // Сетки стикеров и обычных эмодзи
            LinearLayout sectionWrap = new LinearLayout(context);
            sectionWrap.setOrientation(LinearLayout.VERTICAL);
            // Stickers and plain emoji go into separate containers because fillEmojiGrid calls
            // removeAllViews on its target. Filling sectionWrap twice would wipe out the stickers.
            if (!stickers.isEmpty()) {
                fillEmojiGrid(context, sectionWrap,
                        stickers.toArray(new String[0]),
                        cellSize, dpGap, true, wrapped);
            }
            if (!plain.isEmpty()) {
                LinearLayout plainWrap = new LinearLayout(context);
                plainWrap.setOrientation(LinearLayout.VERTICAL);
                fillEmojiGrid(context, plainWrap,
                        plain.toArray(new String[0]),
                        cellSize, dpGap, false, wrapped);
                sectionWrap.addView(plainWrap);
            }
            frequentRow.addView(sectionWrap);
            // Разделитель
            View divider = new View(context);
            divider.setBackgroundColor(Color.parseColor("#334550A0"));
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(-1, dp(context, 1));
            divLp.topMargin = dp(context, 8);
            divLp.bottomMargin = dp(context, 8);
            frequentRow.addView(divider, divLp);
        };

        // Генератор сетки выбранной категории
        Runnable fillGrid = () -> {
            Cat[] currentCats = catHolder[0];
            // Clamps the index into the array's range. For example, an index of 5 with 3
            // categories selects category 2, and a negative index selects 0.
            Cat cat = currentCats[Math.max(0, Math.min(selectedIndex[0], currentCats.length - 1))];
            // The order comes from ReactionEmojiFreqPrefs according to the current sort mode
            // before any filtering is applied.
            String[] sorted = ReactionEmojiFreqPrefs.sortEmojiArray(context, cat.emojis);
            // A blank or null query skips filtering and shows the whole sorted category.
            String[] toShow = searchQuery[0] == null || searchQuery[0].trim().isEmpty()
                    ? sorted
                    : filterBySearch(java.util.Arrays.asList(sorted), searchQuery[0]).toArray(new String[0]);
            fillEmojiGrid(context, grid, toShow, cellSize, dpGap, cat.wideStickers, wrapped);
        };

        // fillGrid is declared before this Runnable because a local must be declared before a
        // lambda can refer to it. Both the initial build and each tab click depend on it.
        Runnable rebuildTabs = () -> {
            Cat[] currentCats = buildCats(context);
            catHolder[0] = currentCats;
            // If the rebuilt array has fewer categories than the stored index allows, the picker
            // falls back to the frequent tab.
            if (selectedIndex[0] >= currentCats.length) selectedIndex[0] = 0;
            tabStrip.removeAllViews();
            for (int i = 0; i < currentCats.length; i++) {
                TextView tab = new TextView(context);
                tab.setText(currentCats[i].title);
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                tab.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
                tab.setTextColor(Color.parseColor("#FFE6EDF3"));
                tab.setSingleLine(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        -2, -2);
                lp.setMargins(0, 0, dpGap, 0);
                tabStrip.addView(tab, lp);
                final int idx = i;
                // A click records the index, restyles every tab, redraws the grid for that
                // category and scrolls the tab into view, in that order.
                tab.setOnClickListener(v -> {
                    selectedIndex[0] = idx;
                    refreshTabStyles(tabStrip, idx);
                    fillGrid.run();
                    scrollTabIntoView(tabScroll, tabStrip, idx);
                });
            }
            refreshTabStyles(tabStrip, selectedIndex[0]);
            fillGrid.run();
            // После перестроения вкладок — проскроллить к активной
            tabScroll.post(() -> scrollTabIntoView(tabScroll, tabStrip, selectedIndex[0]));
        };

        // Поиск по вводу — обновляет и частые, и основную сетку
        searchField.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // A null Editable is treated as an empty query, which restores the unfiltered
                // lists.
                searchQuery[0] = s != null ? s.toString() : "";
                // Both views are refreshed on every keystroke so the frequent row and the grid
                // always reflect the same query.
                rebuildFrequentRow.run();
                fillGrid.run();
            }
        });

        // The frequent row is filled before the tabs. rebuildTabs also fills the grid, so after
        // these two calls every section has content.
        rebuildFrequentRow.run();
        rebuildTabs.run();

        // Each arrow tap scrolls the tab strip by 140 dp, for example 420 px at density 3.0.
        int arrowStepPx = dp(context, 140);
        final HorizontalScrollView ts = tabScroll;
        arrowLeft.setOnClickListener(v -> ts.smoothScrollBy(-arrowStepPx, 0));
        arrowRight.setOnClickListener(v -> ts.smoothScrollBy(arrowStepPx, 0));

        LinearLayout customTitle = new LinearLayout(context);
        customTitle.setOrientation(LinearLayout.HORIZONTAL);
        customTitle.setGravity(Gravity.CENTER_VERTICAL);
        customTitle.setPadding(dp(context, 4), dp(context, 2), dp(context, 4), dp(context, 2));
        TextView titleText = new TextView(context);
        titleText.setText(R.string.chat_msg_reaction);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTextColor(Color.parseColor("#FFE6EDF3"));
        titleText.setTypeface(titleText.getTypeface(), android.graphics.Typeface.BOLD);
        customTitle.addView(titleText, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageButton sortBtn = new ImageButton(context);
        sortBtn.setImageResource(R.drawable.ic_chat_react_sort_photo);
        sortBtn.setBackgroundColor(Color.TRANSPARENT);
        sortBtn.setContentDescription(context.getString(R.string.chat_react_sort_cd));
        int sortSz = dp(context, 36);
        sortBtn.setLayoutParams(new LinearLayout.LayoutParams(sortSz, sortSz));
        sortBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        sortBtn.setPadding(dp(context, 2), dp(context, 2), dp(context, 2), dp(context, 2));
        // A sort change alters both the frequent lists and the first tab's title and order, so
        // both are rebuilt once the choice is saved.
        sortBtn.setOnClickListener(v -> showSortMenu(context, sortBtn, () -> {
            rebuildFrequentRow.run();
            rebuildTabs.run();
        }));
        customTitle.addView(sortBtn);

        dialogRef[0] = new AlertDialog.Builder(context)
                .setCustomTitle(customTitle)
                .setView(wrap)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The window size is set after show() so the 96% width is applied to the dialog that is
        // now showing.
        dialogRef[0].show();
        Window w = dialogRef[0].getWindow();
        if (w != null) {
            // This 96% of screen width matches the dialogW that fillEmojiGrid uses to size the
            // wide sticker chips.
            w.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.96f),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows a single-choice list of four sort modes with the stored mode pre-checked. Picking one
     * saves it, closes the menu and calls onChanged. The anchor view is passed in but the list is
     * not positioned from it.
     */
    private static void showSortMenu(Context context, View anchor, Runnable onChanged) {
        String current = ReactionEmojiFreqPrefs.getPickerSort(context);
        String[] modes = new String[]{"freq", "recent", "alpha", "date"};
        CharSequence[] items = new CharSequence[]{
                context.getString(R.string.chat_react_sort_freq),
                context.getString(R.string.chat_react_sort_recent),
                context.getString(R.string.chat_react_sort_alpha),
                context.getString(R.string.chat_react_sort_date),
        };
        // An unknown or missing stored mode leaves "freq" at index 0 checked.
        int checked = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals(current)) { checked = i; break; }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.chat_react_sort_title)
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    // Only indices within the four modes are stored; other values are ignored.
                    if (which >= 0 && which < modes.length) {
                        ReactionEmojiFreqPrefs.setPickerSort(context, modes[which]);
                        d.dismiss();
                        onChanged.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Clears the target layout, then lays the strings out in rows. Wide mode puts two captioned
     * chips per row; otherwise each row of eight square cells sits in its own horizontal scroller.
     * For example, 20 plain emoji give rows starting at indices 0, 8 and 16, holding 8, 8 and 4
     * cells.
     */
    private static void fillEmojiGrid(Context context, LinearLayout grid, String[] emojis,
                                      int cellSize, int dpGap, boolean wideStickers,
                                      OnEmojiPicked listener) {
        grid.removeAllViews();
        int perRow = wideStickers ? 2 : 8;
        LinearLayout row = null;
        int dialogW = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.96f);
        // Takes 56 dp away for the dialog's padding. At 1080 px width and density 2.625, dialogW
        // is 1036, innerW is 1036 − 147 = 889, and the chip width is round((444.5 − 16) × 0.92) =
        // 394, which is above the 118 dp floor of 310 px.
        int innerW = dialogW - dp(context, 56);
        int stickerW = Math.max(
                dp(context, 118),
                Math.round((innerW / 2f - dpGap) * 0.92f));
        for (int i = 0; i < emojis.length; i++) {
            // Starts a new row whenever the index is a multiple of perRow; index 0 always
            // qualifies, so row is set before the first cell is added.
            if (i % perRow == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.START);
                if (wideStickers) {
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                    // Only rows after the first get a top gap, so the grid starts flush with its
                    // container.
                    if (i > 0) rowLp.topMargin = dpGap;
                    grid.addView(row, rowLp);
                } else {
                    // Eight 40 dp cells with a 6 dp gap take 368 dp, which can exceed narrow
                    // screens, so each plain row gets its own horizontal scroller.
                    HorizontalScrollView hs = new HorizontalScrollView(context);
                    hs.setHorizontalScrollBarEnabled(false);
                    hs.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                    hs.setNestedScrollingEnabled(true);
                    hs.setFillViewport(false);
                    hs.setOnTouchListener((v, ev) -> {
                        int action = ev.getActionMasked();
                        if (action == android.view.MotionEvent.ACTION_DOWN
                                || action == android.view.MotionEvent.ACTION_MOVE) {
                            // Same interception handling as the tab strip, so a sideways drag on a
                            // row is not taken over by the vertical grid scroller.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        } else if (action == android.view.MotionEvent.ACTION_UP
                                || action == android.view.MotionEvent.ACTION_CANCEL) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        return false;
                    });
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                    if (i > 0) rowLp.topMargin = dpGap;
                    grid.addView(hs, rowLp);
                    // The row lives inside the scroller, while the scroller is what the grid holds
                    // and spaces.
                    hs.addView(row, new FrameLayout.LayoutParams(-2, -2));
                }
            }
            final String emoji = emojis[i];
            View cell;
            if (wideStickers) {
                LinearLayout sticker = new LinearLayout(context);
                sticker.setOrientation(LinearLayout.VERTICAL);
                sticker.setGravity(Gravity.CENTER);
                sticker.setBackgroundResource(R.drawable.bg_chat_react_chip);
                int pv = dp(context, 8);
                int ph = dp(context, 6);
                sticker.setPadding(ph, pv, ph, pv);
                sticker.setMinimumHeight(dp(context, 64));
                // Only a space after position 0 splits the entry. For example, "👍 Понял" yields
                // icon "👍" and caption "Понял", while a bare emoji or a leading-space entry keeps
                // the whole string as the icon and gets no caption.
                int split = emoji.indexOf(' ');
                String iconText = split > 0 ? emoji.substring(0, split).trim() : emoji;
                String titleText = split > 0 ? emoji.substring(split + 1).trim() : "";
                TextView icon = new TextView(context);
                icon.setText(iconText);
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                icon.setGravity(Gravity.CENTER);
                icon.setTextColor(Color.parseColor("#FFF8FAFC"));
                sticker.addView(icon);
                if (!titleText.isEmpty()) {
                    TextView title = new TextView(context);
                    title.setText(titleText);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
                    title.setGravity(Gravity.CENTER);
                    title.setMaxLines(2);
                    title.setTextColor(Color.parseColor("#FFF8FAFC"));
                    title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
                    sticker.addView(title);
                }
                // The full original string, not just the icon, is passed to the listener.
                sticker.setOnClickListener(v -> listener.onEmojiPicked(emoji));
                cell = sticker;
            } else {
                TextView tv = new TextView(context);
                tv.setText(emoji);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                tv.setGravity(Gravity.CENTER);
                tv.setMaxLines(1);
                tv.setBackgroundResource(R.drawable.bg_chat_react_chip);
                tv.setTextColor(Color.parseColor("#FFE6EDF3"));
                tv.setOnClickListener(v -> listener.onEmojiPicked(emoji));
                cell = tv;
            }
            LinearLayout.LayoutParams lp = wideStickers
                    ? new LinearLayout.LayoutParams(stickerW,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(cellSize, cellSize);
            // Half the gap on each side leaves neighbouring cells a full dpGap apart.
            lp.setMargins(dpGap / 2, 0, dpGap / 2, 0);
            if (row != null) row.addView(cell, lp);
        }
    }

    /**
     * Builds one arrow button used at either end of the tab strip; its click behaviour is wired in
     * show().
     */
    private static TextView makeScrollArrow(Context context, String direction) {
        TextView tv = new TextView(context);
        tv.setText(direction);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tv.setTextColor(Color.parseColor("#FFE6EDF3"));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));
        tv.setBackgroundResource(R.drawable.bg_chat_react_chip);
        return tv;
    }

    /** Все текстовые стикеры без повторов. */
    public static List<String> allTextStickers() {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String s : REPLY_PICTURES) {
            if (s != null && !s.trim().isEmpty()) set.add(s.trim());
        }
        for (String s : REPORT_PICTURES) {
            if (s != null && !s.trim().isEmpty()) set.add(s.trim());
        }
        for (String s : ACTIVITY_PICTURES) {
            if (s != null && !s.trim().isEmpty()) set.add(s.trim());
        }
        return new ArrayList<>(set);
    }

    /**
     * Does nothing for an index outside the strip's children. Otherwise it scrolls after layout so
     * the tab's left edge sits 24 dp from the visible start.
     */
    private static void scrollTabIntoView(HorizontalScrollView scroll, LinearLayout strip, int index) {
        if (index < 0 || index >= strip.getChildCount()) return;
        View tab = strip.getChildAt(index);
        if (tab == null) return;
        scroll.post(() -> {
            int tabLeft = tab.getLeft();
            // At density 2.0, a tab whose left edge is at 300 px scrolls to 252. A tab at 20 px
            // clamps to 0 instead of a negative offset.
            scroll.smoothScrollTo(Math.max(0, tabLeft - dp(scroll.getContext(), 24)), 0);
        });
    }

    /**
     * Marks exactly the tab at the selected position with the "mine" chip background and full
     * opacity. Every other tab gets the plain chip at 75% opacity, and an out-of-range index
     * leaves all of them unselected.
     */
    private static void refreshTabStyles(LinearLayout strip, int selected) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View v = strip.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                boolean active = i == selected;
                tv.setBackgroundResource(active
                        ? R.drawable.bg_chat_react_chip_mine
                        : R.drawable.bg_chat_react_chip);
                tv.setAlpha(active ? 1f : 0.75f);
            }
        }
    }

    /** Фильтрует список эмодзи по поисковому запросу. */
    private static List<String> filterBySearch(List<String> list, String query) {
        // A blank or null query returns the given list itself, not a copy.
        if (query == null || query.trim().isEmpty()) return list;
        List<String> out = new ArrayList<>();
        for (String entry : list) {
            // Whether an entry matches is decided entirely by
            // ReactionEmojiFreqPrefs.matchesWordSearch, and input order is preserved.
            if (ReactionEmojiFreqPrefs.matchesWordSearch(entry, query)) out.add(entry);
        }
        return out;
    }

    /**
     * Rounds to the nearest pixel; for example, 40 dp at density 2.75 gives 110 px.
     */
    private static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
