/*
 * Calls Lessons through Launch.call as the page would. It checks the reply's success, data or
 * error fields and what the call left behind in preferences, on the widget, in the notification
 * and in the alarm. Each test gets a fresh MainActivity from the field initializer.
 */
package ru.cyrebex.schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The page's calls to Lessons, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class LessonsPluginTest {
  private final MainActivity app = Launch.start(null).get();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  @Test
  public void setPlanStoresThePlanAndRefreshesEverySurface() throws Exception {
    int widget = Launch.place(app);
    long now = System.currentTimeMillis();
    // The item has no start, label or sub; its title T is what the widget must show.
    JSONObject plan = new JSONObject().put("group", "G").put("timer", true).put("items", new JSONArray().put(new JSONObject()
        .put("kind", "now").put("from", now - 1000).put("to", now + 60_000).put("target", now + 60_000).put("title", "T").put("shade", true)));
    assertTrue(Launch.call(app, "Lessons", "setPlan", plan).getBoolean("success"));
    // The plan is kept as a JSON string in the lessons preferences under plan, and its group is
    // read back.
    String stored = app.getSharedPreferences("lessons", Context.MODE_PRIVATE).getString("plan", "");
    assertEquals("G", new JSONObject(stored).getString("group"));
    assertEquals("T", ((TextView) widgets.getViewFor(widget).findViewById(R.id.w_title)).getText().toString());
    assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(LessonEngine.NOTIF_ID));
    assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
  }

  @Test
  public void widgetInfoCountsPlacedWidgets() throws Exception {
    Launch.place(app);
    Launch.place(app);
    // canPin turns true only once the shadow reports launcher support; count is the two widgets
    // placed above.
    widgets.setRequestPinAppWidgetSupported(true);
    JSONObject info = Launch.call(app, "Lessons", "widgetInfo", null).getJSONObject("data");
    assertEquals(2, info.getInt("count"));
    assertTrue(info.getBoolean("canPin"));
  }

  @Test
  public void pinWidgetOnlyWhereTheLauncherCan() throws Exception {
    JSONObject no = Launch.call(app, "Lessons", "pinWidget", null);
    // Without launcher support the call is rejected with code UNSUPPORTED; the same call succeeds
    // once support is switched on.
    assertEquals("UNSUPPORTED", no.getJSONObject("error").getString("code"));
    widgets.setRequestPinAppWidgetSupported(true);
    assertTrue(Launch.call(app, "Lessons", "pinWidget", null).getBoolean("success"));
  }
}
