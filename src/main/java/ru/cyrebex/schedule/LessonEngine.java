/*
 * Keeps the schedule plan as JSON in SharedPreferences and works out which phase covers the
 * current time. It draws that phase on every placed home-screen widget and in an ongoing
 * notification, then sets one alarm for the next moment the display must change. refresh is the
 * single path through the class: plan, then current, then both surfaces, then schedule. The alarm
 * broadcasts ACTION_TICK to LessonReceiver, which calls refresh again, so the cycle keeps itself
 * going. The plan has a top-level "items" array, a "group" string and a "timer" flag. Each item
 * carries from, to, kind, start, target, label, title, sub, next, cap and shade.
 */
package ru.cyrebex.schedule;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LessonEngine {
    /**
     * Preferences file shared by save and plan; the key "plan" holds the raw JSON text.
     */
    static final String PREFS = "lessons";
    static final String CHANNEL = "lesson_timer";
    /**
     * A fixed id, so each refresh replaces or cancels the same single notification.
     */
    static final int NOTIF_ID = 77001;
    /**
     * The alarm intent uses this action with request code 1, which gives one PendingIntent that
     * schedule can cancel and set again.
     */
    static final String ACTION_TICK = "ru.cyrebex.schedule.LESSON_TICK";

    /** Максимальный шаг обновления, пока идёт фаза, у данных которой есть движение во времени. */
    private static final long TICK = 5L * 60_000L;

    private LessonEngine() {}

    /**
     * Replaces the whole plan. apply writes to disk later, but the in-memory copy changes at once,
     * so a refresh right after this already sees the new plan.
     */
    static void save(Context ctx, String json) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("plan", json).apply();
    }

    /**
     * Never returns null: a missing key parses as "{}" and broken JSON falls back to an empty
     * object, so refresh then finds no items and shows the off state.
     */
    private static JSONObject plan(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try { return new JSONObject(sp.getString("plan", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Текущая фаза плюс момент следующей смены, на котором экран нужно перечитать (0 — смен больше не будет). */
    private static JSONObject current(JSONArray items, long now, long[] nextChange) {
        // nextChange is an out parameter. Items must be sorted by "from" and must not overlap,
        // because the loop stops at the first item that starts after now.
        nextChange[0] = 0;
        if (items == null) return null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            long from = it.optLong("from"), to = it.optLong("to");
            // A gap before an item shows nothing and wakes at its start; with now 10:00 and an
            // item from 10:15, nextChange becomes 10:15.
            if (now < from) { nextChange[0] = from; return null; }
            if (now < to) {
                String kind = it.optString("kind");
                // «сейчас» и «перемена» зависят от оставшегося времени, которое само не тикает
                nextChange[0] = ("now".equals(kind) || "break".equals(kind)) ? Math.min(to, now + TICK) : to;
                return it;
            }
        }
        // Past the last item, nextChange stays 0, so schedule only cancels the pending alarm.
        return null;
    }

    /** Готовит все поверхности и заводит следующий тик по самой близкой смене фазы. */
    static void refresh(Context ctx) {
        ctx = ctx.getApplicationContext();
        JSONObject plan = plan(ctx);
        long now = System.currentTimeMillis();
        // A one-element array lets current return both the phase and the next wake-up time.
        long[] next = new long[1];
        JSONObject it = current(plan.optJSONArray("items"), now, next);
        // Each surface is wrapped on its own, so an error in one still lets the other draw and the
        // alarm be set.
        try { updateWidgets(ctx, plan, it, now); } catch (Exception ignored) {}
        try { updateShade(ctx, plan, it, now); } catch (Exception ignored) {}
        // Always runs, even when both updates threw, so the tick chain is not broken.
        schedule(ctx, next[0]);
    }

    /**
     * Returns the fraction of the way from start to target, clamped to 0..1, or -1 for no bar.
     * Example: start 10:00, target 11:30, now 10:45 gives 45/90 = 0.5.
     */
    private static double progress(JSONObject it, long now) {
        long s = it.optLong("start"), f = it.optLong("target");
        if (s <= 0 || f <= s) return -1;
        return Math.max(0, Math.min(1, (double) (now - s) / (f - s)));
    }

    /**
     * Widget and notification build the same intent with request code 0, so they share one
     * PendingIntent. MainActivity is used if the package has no launch intent.
     */
    private static PendingIntent openApp(Context ctx) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i == null) i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(ctx, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // --- домашний экран --------------------------------------------------------

    static void updateWidgets(Context ctx, JSONObject plan, JSONObject it, long now) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, LessonWidget.class));
        // With no placed widgets, the views are not built at all.
        if (ids == null || ids.length == 0) return;
        mgr.updateAppWidget(ids, views(ctx, plan, it, now));
    }

    static RemoteViews views(Context ctx, JSONObject plan, JSONObject it, long now) {
        // "now" uses widget_now, "break" and "before" use widget_soft, and "off", an unknown kind
        // or no phase use widget_off.
        String kind = it != null ? it.optString("kind") : "off";
        int layout;
        if ("now".equals(kind)) layout = R.layout.widget_now;
        else if ("break".equals(kind) || "before".equals(kind)) layout = R.layout.widget_soft;
        else layout = R.layout.widget_off;

        RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);
        v.setOnClickPendingIntent(R.id.w_root, openApp(ctx)); // тап везде ведёт в приложение

        String group = plan.optString("group", "");
        // With no current phase, the text depends only on whether a group was saved, and every
        // secondary view is hidden.
        if (it == null) {
            v.setTextViewText(R.id.w_label, group.isEmpty() ? "ТВГТУ Расписание" : group);
            v.setTextViewText(R.id.w_title, group.isEmpty() ? "Открой приложение и выбери группу"
                    : "Открой приложение, чтобы обновить расписание");
            v.setViewVisibility(R.id.w_sub, View.GONE);
            v.setViewVisibility(R.id.w_timer, View.GONE);
            v.setViewVisibility(R.id.w_progress, View.GONE);
            v.setViewVisibility(R.id.w_next, View.GONE);
            return v;
        }

        v.setTextViewText(R.id.w_label, it.optString("label"));
        v.setTextViewText(R.id.w_title, it.optString("title"));
        text(v, R.id.w_sub, it.optString("sub"));

        String next = it.optString("next");
        if (next.isEmpty() && "off".equals(kind)) next = group; // без подсказки в фазе «off» показываем группу
        text(v, R.id.w_next, next);

        long target = it.optLong("target");
        // The countdown needs API 24 for setChronometerCountDown, a target in the future less than
        // 24 hours away, and a kind other than off.
        boolean count = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && target > now && target - now < 24L * 3600_000L
                && !"off".equals(kind);
        v.setViewVisibility(R.id.w_timer, count ? View.VISIBLE : View.GONE);
        if (count) {
            // The chronometer counts on elapsedRealtime, so the wall-clock target becomes a base
            // that many milliseconds remaining from now; for example, 600000 ms left gives
            // elapsedRealtime + 10 min.
            v.setChronometer(R.id.w_chrono, SystemClock.elapsedRealtime() + (target - now), null, true);
            v.setChronometerCountDown(R.id.w_chrono, true);
            v.setTextViewText(R.id.w_cap, it.optString("cap"));
        }
        double p = progress(it, now);
        boolean showProgress = p >= 0 && ("now".equals(kind) || "break".equals(kind));
        v.setViewVisibility(R.id.w_progress, showProgress ? View.VISIBLE : View.GONE);
        // The fraction is scaled to a max of 1000; p = 0.5 draws 500.
        if (showProgress) v.setProgressBar(R.id.w_progress, 1000, (int) Math.round(p * 1000), false);
        return v;
    }

    /**
     * A null or empty string hides the view and sets empty text.
     */
    private static void text(RemoteViews v, int id, String s) {
        v.setViewVisibility(id, (s != null && !s.isEmpty()) ? View.VISIBLE : View.GONE);
        v.setTextViewText(id, s == null ? "" : s);
    }

    // --- шторка над замком -----------------------------------------------------

    static void updateShade(Context ctx, JSONObject plan, JSONObject it, long now) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // If the phase, the plan's "timer" flag, the item's "shade" flag, a future target or
        // notification permission is missing, any earlier notification is removed.
        boolean show = it != null && plan.optBoolean("timer", false)
                && it.optBoolean("shade", false) && it.optLong("target") > now
                && nm.areNotificationsEnabled();
        if (!show) { nm.cancel(NOTIF_ID); return; }

        // Creating a channel that already exists is allowed, so this runs every time the
        // notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Таймер пары",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Сколько осталось до конца пары или перемены");
            ch.setShowBadge(false);
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }

        long target = it.optLong("target");
        String sub = it.optString("sub");
        String next = it.optString("next");
        // "when" is the target, and with a countdown chronometer the shade shows the time left. If
        // "to" has passed, the timeout falls back to 1 s.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setColor(0xFFF93F33)
                .setContentTitle(it.optString("title"))
                .setContentText(sub)
                .setSubText(it.optString("label"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(next.isEmpty() ? sub : sub + "\n" + next))
                .setWhen(target)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // на замке видно ВСЁ: урок, аудиторию, оставшееся время
                .setContentIntent(openApp(ctx))
                .setTimeoutAfter(Math.max(1000, it.optLong("to") - now)); // шторка сама уходит с концом фазы
        double p = progress(it, now);
        // The bar is only added when progress returned a valid fraction.
        if (p >= 0) b.setProgress(1000, (int) Math.round(p * 1000), false);
        try { nm.notify(NOTIF_ID, b.build()); } catch (SecurityException ignored) { /* разрешение отозвали */ }
    }

    // --- следующее пробуждение -------------------------------------------------

    static void schedule(Context ctx, long triggerAt) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Same component, action and request code each time, so this is always the same
        // PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, LessonReceiver.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancels first so at most one tick is ever pending.
        am.cancel(pi);
        // A trigger of 0 or less means there are no more changes; the alarm stays cancelled.
        if (triggerAt <= 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // On API 31+ without the exact-alarm permission, the system may deliver late. RTC also
            // does not wake a sleeping device.
            am.set(AlarmManager.RTC, triggerAt, pi); // без разрешения точный — только наудачу
        } else {
            am.setExact(AlarmManager.RTC, triggerAt, pi);
        }
    }
}
