/*
 * Checks what LessonEngine draws from a plan stored in preferences. Each test saves a plan of one
 * item placed around the current time and calls refresh. It then reads the widget's views, the
 * notification under NOTIF_ID and the earliest alarm from Robolectric's shadows. A widget is
 * placed before every test so refresh has something to draw into, and expected values are fixed
 * minutes before or after now.
 */
package ru.cyrebex.schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The widget, the notification and the alarm, as refresh draws them from the stored plan. */
@RunWith(RobolectricTestRunner.class)
public class LessonEngineTest {
  private static final long MIN = 60_000L;
  private final Application ctx = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new instance for each test, so each test has its own now.
   */
  private final long now = System.currentTimeMillis();
  private int widget;

  @Before
  public void place() {
    widget = Launch.place(ctx);
  }

  /**
   * Every item begins with start equal to from and target equal to to, and one-letter texts so the
   * joined views read L T S N C; tests then override single fields with put or remove.
   */
  private static JSONObject item(String kind, long from, long to) throws Exception {
    return new JSONObject().put("kind", kind).put("from", from).put("to", to).put("start", from).put("target", to)
        .put("label", "L").put("title", "T").put("sub", "S").put("next", "N").put("cap", "C").put("shade", true);
  }

  private static JSONObject plan(JSONObject item) throws Exception {
    return new JSONObject().put("group", "G").put("timer", true).put("items", new JSONArray().put(item));
  }

  private View widget() {
    return shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widget);
  }

  /** Stores the plan as setPlan does, refreshes, and returns what the widget shows. */
  private View show(Object plan) {
    LessonEngine.save(ctx, plan.toString());
    LessonEngine.refresh(ctx);
    return widget();
  }

  /** A view's text, "" for a view without text, null for a hidden view. */
  private static String text(View root, int id) {
    View v = root.findViewById(id);
    // Hidden views give null so asserts can tell hidden from empty but visible; a visible non-text
    // view such as the progress bar gives "".
    return v.getVisibility() != View.VISIBLE ? null : v instanceof TextView ? ((TextView) v).getText().toString() : "";
  }

  private void assertLayout(int bg, View root) {
    assertEquals(ctx.getColor(bg), ((ColorDrawable) root.getBackground()).getColor());
  }

  private ShadowAlarmManager.ScheduledAlarm alarm() {
    return shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
  }

  private Notification notification() {
    return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(LessonEngine.NOTIF_ID);
  }

  @Test
  public void widgetShowsTheLessonNowAndOpensTheApp() throws Exception {
    // A lesson 30 minutes in, with 60 to go.
    View v = show(plan(item("now", now - 30 * MIN, now + 60 * MIN)));
    assertLayout(R.color.w_now_bg, v);
    assertEquals("L T S N C", text(v, R.id.w_label) + " " + text(v, R.id.w_title) + " " + text(v, R.id.w_sub)
        + " " + text(v, R.id.w_next) + " " + text(v, R.id.w_cap));
    Chronometer chrono = v.findViewById(R.id.w_chrono);
    long left = chrono.getBase() - SystemClock.elapsedRealtime();
    // The countdown base sits about an hour ahead; the one-minute window allows for time passing
    // between taking now and drawing.
    assertTrue(chrono.isCountDown() && left > 59 * MIN && left <= 60 * MIN);
    // 30 of the 90 minutes have passed, a third, which is expected as 333.
    assertEquals(333, ((ProgressBar) v.findViewById(R.id.w_progress)).getProgress());
    v.performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    // A resize redraws from the stored plan.
    LessonEngine.save(ctx, "{}");
    AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
    shadowOf(mgr).getAppWidgetProviderFor(widget).onAppWidgetOptionsChanged(ctx, mgr, widget, new Bundle());
    assertEquals("Открой приложение и выбери группу", text(widget(), R.id.w_title));
  }

  @Test
  public void withoutAPhaseTheWidgetAsksForTheApp() throws Exception {
    // The freshly placed widget already shows the prompt before any plan is stored.
    assertEquals("Открой приложение и выбери группу", text(widget(), R.id.w_title));
    // Unparsable JSON falls back to the app's name and the prompt.
    View v = show("{not json");
    assertEquals("ТВГТУ Расписание", text(v, R.id.w_label));
    assertEquals("Открой приложение и выбери группу", text(v, R.id.w_title));
    // The only item ended ten minutes ago, so there is no current phase: off colours, the group as
    // label, a prompt to refresh and no timer.
    v = show(plan(item("now", now - 20 * MIN, now - 10 * MIN)));
    assertLayout(R.color.w_off_bg, v);
    assertEquals("G", text(v, R.id.w_label));
    assertEquals("Открой приложение, чтобы обновить расписание", text(v, R.id.w_title));
    assertNull(text(v, R.id.w_timer));
  }

  @Test
  public void eachKindHasItsLayoutAndHidesWhatItLacks() throws Exception {
    // Break and before share the soft colours; an empty sub or next is hidden rather than shown
    // blank.
    View soft = show(plan(item("break", now - MIN, now + MIN).put("sub", "").put("next", "")));
    assertLayout(R.color.w_soft_bg, soft);
    assertNull("empty sub hidden", text(soft, R.id.w_sub));
    assertNull("empty next hidden", text(soft, R.id.w_next));
    assertLayout(R.color.w_soft_bg, show(plan(item("before", now - MIN, now + MIN))));
    // An off item with an empty next shows the group there instead, and no timer.
    View off = show(plan(item("off", now - MIN, now + MIN).put("next", "")));
    assertLayout(R.color.w_off_bg, off);
    assertEquals("G", text(off, R.id.w_next));
    assertNull("no countdown when off", text(off, R.id.w_timer));
    // A target 25 hours ahead keeps the timer hidden, even for a lesson.
    assertNull("nor a day ahead", text(show(plan(item("now", now - MIN, now + 25 * 60 * MIN))), R.id.w_timer));
  }

  @Test
  public void progressOnlyForNowAndBreakWithAStartBeforeTheTarget() throws Exception {
    // before gets no bar even though start and target are set.
    assertNull(text(show(plan(item("before", now - MIN, now + MIN))), R.id.w_progress));
    JSONObject noStart = item("now", now - MIN, now + MIN);
    noStart.remove("start");
    // A lesson without start has no bar, nor does one whose start is two minutes ahead of a target
    // one minute ahead.
    assertNull(text(show(plan(noStart)), R.id.w_progress));
    assertNull(text(show(plan(item("now", now - MIN, now + MIN).put("start", now + 2 * MIN))), R.id.w_progress));
    // The start is one minute ahead but still before the two-minute target, so the bar stays
    // visible.
    View early = show(plan(item("break", now - MIN, now + MIN).put("start", now + MIN).put("target", now + 2 * MIN)));
    assertEquals("shown, clamped at 0", "", text(early, R.id.w_progress));
  }

  @Test
  public void notificationCountsDownTheLesson() throws Exception {
    show(plan(item("now", now - 30 * MIN, now + 60 * MIN)));
    Notification n = notification();
    // Channel lesson_timer; title, text and subtext come from the item's title, sub and label, and
    // the progress is the same 333 as on the widget.
    assertEquals("lesson_timer T S L 333", n.getChannelId() + " " + n.extras.getString(Notification.EXTRA_TITLE) + " "
        + n.extras.getString(Notification.EXTRA_TEXT) + " " + n.extras.getString(Notification.EXTRA_SUB_TEXT) + " "
        + n.extras.getInt(Notification.EXTRA_PROGRESS));
    // when is the target itself, and the chronometer counts down to it.
    assertTrue(n.when == now + 60 * MIN && n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void notificationRemovedWithoutTimerShadeOrTargetAhead() throws Exception {
    JSONObject lesson = item("now", now - MIN, now + MIN);
    // Three plans that each drop the notification: timer off, shade off, or a target one
    // millisecond in the past.
    for (JSONObject off : new JSONObject[] {plan(lesson).put("timer", false),
        plan(item("now", now - MIN, now + MIN).put("shade", false)),
        plan(item("now", now - MIN, now + MIN).put("target", now - 1))}) {
      // Each round first posts a live lesson, so the check proves removal rather than a
      // notification that was never there.
      show(plan(lesson));
      assertNotNull(notification());
      show(off);
      assertNull(notification());
    }
  }

  @Test
  public void alarmAtTheNextPhaseChange() throws Exception {
    // An item starting ten minutes ahead arms the alarm at its start.
    show(plan(item("now", now + 10 * MIN, now + 20 * MIN)));
    assertEquals("at the first start", now + 10 * MIN, alarm().getTriggerAtMs());
    // A break ending in an hour gets an alarm five to six minutes out, well before its end.
    show(plan(item("break", now - MIN, now + 60 * MIN)));
    long at = alarm().getTriggerAtMs();
    assertTrue("in 5 minutes", at >= now + 5 * MIN && at < now + 6 * MIN);
    // A lesson ending in two minutes is armed at its end.
    show(plan(item("now", now - MIN, now + 2 * MIN)));
    assertEquals("at the sooner end", now + 2 * MIN, alarm().getTriggerAtMs());
    // before ending in an hour is armed at that end, with no earlier tick.
    show(plan(item("before", now - MIN, now + 60 * MIN)));
    assertEquals("at the end of another kind", now + 60 * MIN, alarm().getTriggerAtMs());
    // With the only item past, the alarm armed by the previous refresh is gone and none replaces
    // it.
    show(plan(item("now", now - 20 * MIN, now - 10 * MIN)));
    assertNull("none after the last", alarm());
  }

  @Test
  public void exactAlarmOnlyWhenAllowed() throws Exception {
    // With exact alarms allowed the window is exact; after revoking, a second refresh re-arms with
    // a non-exact window.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    show(plan(item("now", now + 10 * MIN, now + 20 * MIN)));
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm().getWindowLengthMs());
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    LessonEngine.refresh(ctx);
    assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarm().getWindowLengthMs());
  }

  @Test
  public void firedAlarmRefreshesAndArmsTheNext() throws Exception {
    show(plan(item("now", now + 10 * MIN, now + 20 * MIN)));
    ShadowAlarmManager.ScheduledAlarm tick = alarm();
    // Stored without a refresh, so only the fired alarm can draw this break.
    LessonEngine.save(ctx, plan(item("break", now - MIN, now + 3 * MIN)).toString());
    tick.operation.send();
    // Sending the PendingIntent only queues the receiver; idling the main looper runs it.
    shadowOf(Looper.getMainLooper()).idle();
    assertLayout(R.color.w_soft_bg, widget());
    // The break ends in 3 minutes, before a 5-minute tick would fall, so the next alarm is at its
    // end.
    assertEquals(now + 3 * MIN, alarm().getTriggerAtMs());
  }
}
