package ru.cyrebex.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Будильник сменил фазу — освежаем экран и виджеты, дальше schedule сам найдёт следующий момент. */
public class LessonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // refresh arms the next alarm itself, so each tick schedules the following one.
        LessonEngine.refresh(ctx);
    }
}
