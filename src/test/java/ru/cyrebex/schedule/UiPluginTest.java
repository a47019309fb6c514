/*
 * Drives Ui on a started MainActivity. It feeds window insets to the WebView and reads the CSS
 * variables the page receives. It presses back and answers the page's script callback, and it
 * delivers VIEW links both at launch and into the open activity. The page's calls go through
 * Launch.call, and the checks look at replies, started intents and bar appearance.
 */
package ru.cyrebex.schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Ui: insets, back and links as the app gets them, and the page's calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class UiPluginTest {
  private static final String LINK = "ru.cyrebex.schedule://group/1";

  /**
   * Applies system bars of 3, 72, 0 and 37 px (left, top, right, bottom) and a keyboard of ime px
   * at the bottom, visible only when ime is above zero. It then idles the main looper so the
   * resulting script runs, and returns that script.
   */
  private static String insets(WebView web, int ime) {
    ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(3, 72, 0, 37))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
        .setVisible(WindowInsetsCompat.Type.ime(), ime > 0).build());
    ShadowLooper.idleMainLooper();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void insetsReachThePageInCssPixels() throws Exception {
    MainActivity app = Launch.start(null).get();
    WebView web = app.getBridge().getWebView();
    String css = insets(web, 0);
    // xxhdpi is density 3, so 72 px top becomes 24.0 CSS px, 3 px left becomes 1.0 and 37 px
    // bottom becomes 12.3.
    assertTrue(css, css.contains("'--sat','24.0px'") && css.contains("'--sab','12.3px'") && css.contains("'--sal','1.0px'"));
    // getInsets reports the same top in CSS pixels.
    assertEquals(24.0, Launch.call(app, "Ui", "getInsets", null).getJSONObject("data").getDouble("top"), 0);
    // With the keyboard up, the WebView ends above it and the page gets no bottom inset.
    assertTrue(insets(web, 900).contains("'--sab','0.0px'"));
    // The keyboard's 900 px go into the WebView's bottom margin instead.
    assertEquals(900, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
  }

  @Test
  public void backGoesToThePageFirst() {
    MainActivity app = Launch.start(null).get();
    ShadowWebView web = shadowOf(app.getBridge().getWebView());
    // The first press goes to the page as a window.appBack script; answering true means the page
    // handled it, and the activity stays.
    app.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(web.getLastEvaluatedJavascript().contains("window.appBack"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(app.isFinishing());
    app.getOnBackPressedDispatcher().onBackPressed();
    // Answering false hands back to the activity, which finishes.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(app.isFinishing());
  }

  @Test
  public void launchLinkIsGivenOnceAndANewLinkIsAnEvent() throws Exception {
    MainActivity app = Launch.start(LINK).get();
    // The launch link is given once; a second call returns data without url.
    assertEquals(LINK, Launch.call(app, "Ui", "takeLaunchUrl", null).getJSONObject("data").getString("url"));
    assertFalse(Launch.call(app, "Ui", "takeLaunchUrl", null).getJSONObject("data").has("url"));
    // A link into the open app waits as an event until the page listens.
    ActivityController<MainActivity> open = Launch.start(null);
    // This link reaches an activity started without one and is held until addListener registers
    // url, whose reply then carries it.
    open.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "/2")));
    JSONObject event = Launch.call(open.get(), "Ui", "addListener", new JSONObject().put("eventName", "url"));
    assertEquals(LINK + "/2", event.getJSONObject("data").getString("url"));
  }

  @Test
  public void shareOpensAChooserForTheText() throws Exception {
    MainActivity app = Launch.start(null).get();
    // The chooser carries the given title and wraps a text/plain intent holding the text.
    Launch.call(app, "Ui", "share", new JSONObject().put("text", "x").put("title", "t"));
    Intent chooser = shadowOf(app).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER + " t text/plain x", chooser.getAction() + " "
        + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    // Without a title the chooser gets a fixed default title.
    Launch.call(app, "Ui", "share", new JSONObject().put("text", "x"));
    assertEquals("Поделиться", shadowOf(app).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
  }

  @Test
  public void barIconsFollowThePageBackground() throws Exception {
    MainActivity app = Launch.start(null).get();
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(app.getWindow(), app.getWindow().getDecorView());
    // dark true turns the light bar appearance off for both bars; a call without options turns it
    // on for both.
    Launch.call(app, "Ui", "setBars", new JSONObject().put("dark", true));
    assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
    Launch.call(app, "Ui", "setBars", null);
    assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
  }
}
