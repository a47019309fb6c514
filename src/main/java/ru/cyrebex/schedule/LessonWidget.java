/*
 * Sends every widget update and resize straight to LessonEngine.refresh, which redraws all placed
 * instances at once, so the ids and options passed in are not used.
 */
package ru.cyrebex.schedule;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Домашний экран: текущая пара и обратный отсчёт до её конца. */
public class LessonWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        LessonEngine.refresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        LessonEngine.refresh(context);
    }
}
