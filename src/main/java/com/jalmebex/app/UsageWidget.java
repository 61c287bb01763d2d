/*
 * Draws the home-screen usage widget from stored preferences and the live BleService state, and
 * routes taps on it. update reads the saved device address, battery level and reading time, builds
 * one status line, then fills a RemoteViews for every widget id, showing or hiding rows by height.
 * onUpdate, size changes and the custom REFRESH broadcast all redraw through update. REFRESH also
 * asks BleService to refresh when a device is saved and permission holds; otherwise it opens
 * MainActivity.
 */
package com.jalmebex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UsageWidget extends AppWidgetProvider {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same activity
     * PendingIntent.
     */
    static PendingIntent open(Context context) {
        return PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgets = manager.getAppWidgetIds(new ComponentName(context, UsageWidget.class));
        SharedPreferences prefs = AppData.prefs(context);
        String address = prefs.getString("native.device", "");
        // Connection state only changes the status wording.
        boolean connected = BleService.instance != null && BleService.instance.isReady();
        long batteryAt = prefs.getLong("native.batteryAt", 0);
        int battery = prefs.getInt("native.battery", -1);
        // A batteryAt of 0 means no reading was stored, which gives an empty time and the tap
        // prompt.
        String batteryTime = batteryAt > 0
                ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(batteryAt)) : "";
        // Clamped at 0, so a timestamp in the future counts as fresh.
        long age = Math.max(0, System.currentTimeMillis() - batteryAt);
        String status = batteryAt > 0
                ? (connected ? "Bağlı" : "Çevrimdışı") + " · " + batteryTime
                : "Bağlanmak için dokun";
        // After 24 hours the date is added, since a bare time would be ambiguous.
        if (batteryAt > 0 && age > DateUtils.DAY_IN_MILLIS) {
            status = "Son " + new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
                    .format(new Date(batteryAt));
        }
        for (int id : widgets) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.usage_widget);
            Bundle options = manager.getAppWidgetOptions(id);
            // A missing or non-positive height falls back to 64 dp; for example, 72 dp shows the
            // status but hides the name, while 88 dp or more shows both with 6 dp instead of 4 dp
            // of vertical padding.
            int heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 64);
            if (heightDp <= 0) heightDp = 64;
            view.setViewVisibility(R.id.widget_name, heightDp >= 88 ? View.VISIBLE : View.GONE);
            view.setViewVisibility(R.id.widget_status, heightDp >= 56 ? View.VISIBLE : View.GONE);
            // Converts 8 dp to pixels; for example, density 2.0 gives 16 px.
            int horizontal = Math.round(8 * context.getResources().getDisplayMetrics().density);
            int vertical = Math.round((heightDp >= 88 ? 6 : 4)
                    * context.getResources().getDisplayMetrics().density);
            view.setViewPadding(R.id.widget_root, horizontal, vertical, horizontal, vertical);
            view.setTextViewText(R.id.widget_name, AppData.label(context));
            // The default -1 shows a placeholder instead of a number.
            view.setTextViewText(R.id.widget_battery, battery < 0 ? "—%" : battery + "%");
            view.setTextViewText(R.id.widget_count, AppData.count(context, address));
            view.setTextViewText(R.id.widget_status, status);
            view.setOnClickPendingIntent(R.id.widget_root, open(context));
            // An explicit target plus request code 1 keeps this broadcast PendingIntent separate
            // from the activity one.
            Intent refresh = new Intent(context, UsageWidget.class)
                    .setAction("com.jalmebex.app.REFRESH");
            view.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(
                    context,
                    1,
                    refresh,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(id, view);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        update(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int widgetId,
            Bundle options) {
        update(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps standard widget broadcasts routed to onUpdate and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
        if ("com.jalmebex.app.REFRESH".equals(intent.getAction())) {
            try {
                if (!AppData.prefs(context).getString("native.device", "").isEmpty()
                        && BleService.permitted(context)) {
                    context.startForegroundService(new Intent(context, BleService.class)
                            .setAction("refresh"));
                } else {
                    context.startActivity(new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (RuntimeException error) {
                // Any RuntimeException while starting the service or activity falls back to
                // opening the app.
                context.startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Redraws at once so the status reflects the current connection state.
            update(context);
        }
    }
}
