/*
 * Registers the three plugins before super.onCreate, where the Capacitor bridge gets built from
 * them.
 */
package ru.cyrebex.schedule;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(LessonsPlugin.class);
        registerPlugin(UiPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
