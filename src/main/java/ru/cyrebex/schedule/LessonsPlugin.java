/*
 * Bridge calls from the web layer: setPlan saves the plan and redraws at once, widgetInfo reports
 * how many widgets are placed and whether pinning works, and pinWidget asks the launcher to add
 * one.
 */
package ru.cyrebex.schedule;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Мост, через который сайт передаёт Android расписание. */
@CapacitorPlugin(name = "Lessons")
public class LessonsPlugin extends Plugin {

    @PluginMethod
    public void setPlan(PluginCall call) {
        // The whole call payload becomes the plan, so items, group and timer must be top-level
        // fields. refresh runs before resolve, so widgets, notification and alarm already match
        // the plan.
        LessonEngine.save(getContext(), call.getData().toString());
        LessonEngine.refresh(getContext());
        call.resolve();
    }

    @PluginMethod
    public void widgetInfo(PluginCall call) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
        JSObject ret = new JSObject();
        // Counts only instances of LessonWidget; canPin needs API 26 and launcher support.
        ret.put("count", mgr.getAppWidgetIds(new ComponentName(getContext(), LessonWidget.class)).length);
        ret.put("canPin", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.isRequestPinAppWidgetSupported());
        call.resolve(ret);
    }

    @PluginMethod
    public void pinWidget(PluginCall call) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
        // On success it resolves as soon as the request is made, without waiting for the user to
        // accept; otherwise it rejects with code UNSUPPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.isRequestPinAppWidgetSupported()) {
            mgr.requestPinAppWidget(new ComponentName(getContext(), LessonWidget.class), null, null);
            call.resolve();
        } else {
            call.reject("Лаунчер не умеет добавлять виджеты из приложения", "UNSUPPORTED");
        }
    }
}
