/*
 * Menu page with three rows that open the alarm list, the reminder list and the calendar. Each row
 * gets its icon, title and click action through wireRow; the alarm row opens RemindersActivity
 * with the "alarms" extra set to true, the reminder row opens it without.
 */
package com.lansarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/** Хаб инструментов: будильник / напоминания / календарь. */
public class RemindToolsHubActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_remind_tools_hub);
        ClockStrip.bind(this);
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (tb != null) {
            tb.setNavigationOnClickListener(v -> finish());
        }
        // Rows whose ids are absent from the layout are skipped by wireRow.
        wireRow(R.id.row_remind_hub_alarm, R.drawable.ic_remind_hub_alarm_photo, R.string.remind_open_alarms,
                () -> startActivity(new Intent(this, RemindersActivity.class).putExtra("alarms", true)));
        wireRow(R.id.row_remind_hub_remind, R.drawable.ic_remind_hub_remind_photo, R.string.remind_open_reminders,
                () -> startActivity(new Intent(this, RemindersActivity.class)));
        wireRow(R.id.row_remind_hub_calendar, R.drawable.ic_remind_hub_calendar_photo, R.string.remind_open_calendar,
                () -> startActivity(new Intent(this, CalendarSeasonActivity.class)));
    }

    /**
     * Fills a row's shared icon and title views and runs the action on tap; a missing row is
     * ignored, and a missing icon or title leaves the rest wired.
     */
    private void wireRow(int rowId, int iconRes, int titleRes, Runnable action) {
        View row = findViewById(rowId);
        if (row == null) return;
        ImageView icon = row.findViewById(R.id.remind_hub_row_icon);
        TextView title = row.findViewById(R.id.remind_hub_row_title);
        if (icon != null) icon.setImageResource(iconRes);
        if (title != null) title.setText(titleRes);
        row.setOnClickListener(v -> action.run());
    }
}
