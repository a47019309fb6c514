/*
 * Runs the app end to end from a JSON file of bridge calls. start builds and resumes MainActivity,
 * and place adds a widget so later refreshes have a view to draw. call feeds one message at a time
 * into the WebView's bridge interface, then pumps the main looper until the reply with the
 * matching id appears. run uses these in that order, then dumps the widget tree, the notification
 * extras and the earliest alarm. The static callbacks counter is the only shared state, and the
 * other test classes reuse start, place and call.
 */
package ru.cyrebex.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the phone's part under Robolectric. It starts MainActivity (with a VIEW link
 * from -Durl), places one LessonWidget as a launcher would, posts each call of the JSON array in
 * -Dcalls to the bridge as the page's Capacitor runtime does, prints the bridge's replies, and
 * last what the widget, the notification and the next alarm show.
 * Run: mvn -B test -Dtest=Launch -Dcalls=calls.json [-Durl=ru.cyrebex.schedule://group/1]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /**
   * Last callback id handed out. It grows across every call in the JVM, so a reply is never
   * mistaken for an earlier call's reply.
   */
  private static int callbacks;

  /** Starts MainActivity as the launcher does, or through a VIEW link when url is given. */
  static ActivityController<MainActivity> start(String url) {
    // A device has a WebView package; Capacitor's version check reads it.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    // Set before buildActivity, so the package is in place when setup creates the activity.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // No url means a plain launcher start; otherwise the parsed link arrives as the intent's data.
    Intent i = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // setup drives the activity through create, start and resume, so the bridge and its WebView
    // exist when this returns.
    return Robolectric.buildActivity(MainActivity.class, i).setup();
  }

  /** Places a widget as the launcher does; the provider's onUpdate draws it. */
  static int place(Context ctx) {
    // widget_off is only the layout the shadow inflates first; the returned id is what getViewFor
    // and the provider callbacks take later.
    return shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(LessonWidget.class, R.layout.widget_off);
  }

  /** Posts one call as the page's runtime does and returns the reply the bridge sends the page. */
  static JSONObject call(MainActivity a, String plugin, String method, JSONObject options) throws Exception {
    Bridge bridge = a.getBridge();
    ShadowWebView web = shadowOf(bridge.getWebView());
    String id = String.valueOf(++callbacks);
    // Same shape as the page runtime's message; the callbackId ties the reply to this call, and
    // absent options are sent as an empty object.
    JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", options == null ? new JSONObject() : options);
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(msg.toString());
    CountDownLatch done = new CountDownLatch(1);
    // Queues a marker task on the bridge after the posted message and waits up to ten seconds for
    // it, so the bridge has reached the marker before the main looper is pumped.
    bridge.execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    // Runs the main thread's tasks up to the reply, which other scripts may follow.
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    String js = "";
    // Stops on the reply for this id or when the looper has nothing left; js is reread after every
    // single task because later scripts would overwrite the reply.
    while (!js.contains("\"callbackId\":\"" + id + "\"") && !main.isIdle()) {
      main.runOneTask();
      js = String.valueOf(web.getLastEvaluatedJavascript());
    }
    // Runs whatever the reply left queued; js still holds the matched reply.
    main.idle();
    // Takes the text between the first '(' and the final character, e.g. f({"a":1}) yields
    // {"a":1}.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
  }

  @Test
  public void run() throws Exception {
    // System properties are null when -Durl or -Dcalls is not given; a null url gives a launcher
    // start.
    MainActivity a = start(System.getProperty("url")).get();
    int widget = place(a);
    String file = System.getProperty("calls");
    // Without a calls file the array is empty, and only the final state is printed.
    JSONArray calls = new JSONArray(file == null ? "[]" : Files.readString(Path.of(file)));
    for (int i = 0; i < calls.length(); i++) {
      JSONObject c = calls.getJSONObject(i);
      // optJSONObject gives null for a call without options, and call then sends {}.
      System.out.println(call(a, c.getString("pluginId"), c.getString("methodName"), c.optJSONObject("options")));
    }
    System.out.println("widget:");
    print(shadowOf(AppWidgetManager.getInstance(a)).getViewFor(widget));
    // getNotification gives null when nothing is posted under NOTIF_ID, which prints as none.
    Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(LessonEngine.NOTIF_ID);
    System.out.println(n == null ? "notification: none" : "notification: " + n.extras.get(Notification.EXTRA_TITLE)
        + " | " + n.extras.get(Notification.EXTRA_TEXT) + " | " + n.extras.get(Notification.EXTRA_SUB_TEXT)
        + " | progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    // The earliest scheduled alarm, printed as a local date; null when refresh left none armed.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    System.out.println("next alarm: " + (alarm == null ? "none" : new java.util.Date(alarm.getTriggerAtMs())));
  }

  /**
   * Prints visible leaves by resource entry name, skipping hidden views and everything inside
   * them.
   */
  private static void print(View v) {
    if (v.getVisibility() != View.VISIBLE) return;
    String name = v.getResources().getResourceEntryName(v.getId());
    // Chronometer is tested before TextView because it is a TextView subclass; base minus elapsed
    // realtime gives time left, e.g. a base 90 000 ms ahead prints 90 s left, and a past base
    // prints a negative number.
    if (v instanceof Chronometer) {
      System.out.println("  " + name + ": " + (((Chronometer) v).getBase() - SystemClock.elapsedRealtime()) / 1000 + " s left");
    } else if (v instanceof TextView) {
      System.out.println("  " + name + ": " + ((TextView) v).getText());
    } else if (v instanceof ProgressBar) {
      System.out.println("  " + name + ": " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
    } else if (v instanceof ViewGroup) {
      // Other view groups are walked child by child; views of none of these types print nothing.
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
  }
}
