/*
 * Sets the window edge-to-edge and passes system bar and cutout insets into the page as CSS
 * variables --sat, --sab, --sal and --sar. When the keyboard is open, it lifts the WebView's
 * bottom margin instead. The Back button goes first to the page's window.appBack. The launch link
 * is kept from load until takeLaunchUrl hands it out once; links arriving later come as "url"
 * events. The insets listener stores its last result for getInsets.
 */
package ru.cyrebex.schedule;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Доносит отступы системных панелей в WebView CSS-переменными, перехватывает «назад»,
 * отдаёт сайту ссылку запуска и умеет делиться текстом.
 */
@CapacitorPlugin(name = "Ui")
public class UiPlugin extends Plugin {
  /** Ссылка, с которой открыли приложение; отдаётся один раз. */
  private String launchUrl;
  /**
   * The latest insets in CSS px; an empty object until the first inset pass.
   */
  private JSObject last = new JSObject();

  @Override
  public void load() {
    // Запоминаем ссылку, с которой открыли приложение
    Intent launch = getActivity().getIntent();
    // Only VIEW intents that carry data count as launch links.
    if (launch != null && Intent.ACTION_VIEW.equals(launch.getAction()) && launch.getData() != null) {
      launchUrl = launch.getDataString();
    }

    Window win = getActivity().getWindow();
    // Content now draws under the bars, so the listener below must handle all insets.
    WindowCompat.setDecorFitsSystemWindows(win, false);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) { // на 15+ бары прозрачные и без нашего участия
      win.setStatusBarColor(Color.TRANSPARENT);
      // До API 26 под навигацией остаётся полупрозрачная тёмная подложка
      win.setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 0x66000000 : Color.TRANSPARENT);
    }

    WebView wv = getBridge().getWebView();
    ViewCompat.setOnApplyWindowInsetsListener(wv, (v, ins) -> {
      Insets b = ins.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      boolean ime = ins.isVisible(WindowInsetsCompat.Type.ime());
      int kb = ime ? ins.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;

      // Под открытую клавиатуру поднимаем низ самого WebView
      ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
      // Set only on change, because setLayoutParams causes a new layout and inset pass, which
      // would otherwise repeat.
      if (mp.bottomMargin != kb) { mp.bottomMargin = kb; v.setLayoutParams(mp); }

      // Dividing by density turns pixels into CSS px; a 63 px status bar at density 2.625 becomes
      // 24.0.
      float d = v.getResources().getDisplayMetrics().density;
      JSObject out = new JSObject();
      out.put("top", b.top / d);
      // While the keyboard is open the margin already clears it, so the bottom variable is set to
      // 0.
      out.put("bottom", kb > 0 ? 0d : b.bottom / d);
      out.put("left", b.left / d);
      out.put("right", b.right / d);
      last = out;
      apply(wv, out);
      // Insets are passed on unconsumed.
      return ins;
    });
    // Makes the listener run at least once even if insets were already sent before it was set.
    ViewCompat.requestApplyInsets(wv);

    // «Назад» сначала предлагаем сайту через window.appBack
    getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // The result comes back as a JSON-encoded string; it is "true" only when appBack exists
        // and returns a truthy value.
        wv.evaluateJavascript("window.appBack ? !!window.appBack() : false", result -> {
          if ("true".equals(result)) return; // сайт обработал «назад» сам
          // Disabling this callback during the re-dispatch lets the next handler or the default
          // back act; it is then enabled again for the next press.
          setEnabled(false);
          getActivity().getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        });
      }
    });
  }

  private static void apply(WebView wv, JSObject i) {
    String js = String.format(Locale.US,
      "(function(s){s.setProperty('--sat','%.1fpx');s.setProperty('--sab','%.1fpx');s.setProperty('--sal','%.1fpx');s.setProperty('--sar','%.1fpx')})(document.documentElement.style)",
      i.optDouble("top"), i.optDouble("bottom"), i.optDouble("left"), i.optDouble("right"));
    // Locale.US keeps a decimal point in '24.0px'; post runs the script on the WebView's thread.
    wv.post(() -> wv.evaluateJavascript(js, null));
  }

  /** Ссылка, пришедшая в уже открытое приложение: load() не вызывается, поэтому шлём событие. */
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
      JSObject ev = new JSObject();
      ev.put("url", intent.getDataString());
      // true keeps the event until a listener picks it up.
      notifyListeners("url", ev, true);
    }
  }

  /** Отдаёт ссылку, открывшую приложение, — и забывает её. */
  @PluginMethod
  public void takeLaunchUrl(PluginCall call) {
    JSObject ret = new JSObject();
    // Gives null if there was no link or it was already taken.
    ret.put("url", launchUrl);
    launchUrl = null;
    call.resolve(ret);
  }

  @PluginMethod
  public void share(PluginCall call) {
    Intent send = new Intent(Intent.ACTION_SEND)
      .setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
    Intent chooser = Intent.createChooser(send, call.getString("title", "Поделиться"));
    getActivity().startActivity(chooser);
    call.resolve();
  }

  @PluginMethod
  public void getInsets(PluginCall call) {
    call.resolve(last);
  }

  /** Цвет иконок системных панелей по светлоте фона. */
  @PluginMethod
  public void setBars(PluginCall call) {
    // A dark background turns off the light-bar appearance, which gives light icons.
    boolean darkBg = Boolean.TRUE.equals(call.getBoolean("dark", false));
    getActivity().runOnUiThread(() -> {
      Window win = getActivity().getWindow();
      WindowInsetsControllerCompat c = WindowCompat.getInsetsController(win, win.getDecorView());
      c.setAppearanceLightStatusBars(!darkBg);
      c.setAppearanceLightNavigationBars(!darkBg);
    });
    call.resolve();
  }
}
