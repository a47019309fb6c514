/*
 * Starts MainActivity and checks that the bridge knows Updater, Lessons and Ui under those names
 * with the expected classes.
 */
package ru.cyrebex.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void opensWithThePluginsLoaded() {
    MainActivity a = Launch.start(null).get();
    // getPlugin looks each one up by its registered name, and getInstance gives the object the
    // bridge created.
    assertEquals(UpdaterPlugin.class, a.getBridge().getPlugin("Updater").getInstance().getClass());
    assertEquals(LessonsPlugin.class, a.getBridge().getPlugin("Lessons").getInstance().getClass());
    assertEquals(UiPlugin.class, a.getBridge().getPlugin("Ui").getInstance().getClass());
    // UiPlugin.load offers back to the page first.
    assertTrue(a.getOnBackPressedDispatcher().hasEnabledCallbacks());
  }
}
