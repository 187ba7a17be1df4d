/*
 * Robolectric tests for MainActivity: starting from the launcher intent, switching
 * bottom-navigation tabs, and the floating button when the overlay permission is missing. They
 * also cover the toasts from the character and the bubble, and the UPDATE_SOFTWARE broadcasts sent
 * on a version's first launch. App.launch starts the activity without granting the overlay
 * permission, while App.open grants it and selects a tab.
 */
package com.velteria.liferegulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Collects the short class names of the explicit UPDATE_SOFTWARE broadcasts in the order they
     * were sent, ignoring every other intent.
     */
    private List<String> updateReceivers() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(App.application()).getBroadcastIntents()) {
            if (MainActivity.UPDATE_SOFTWARE.equals(i.getAction())) {
                names.add(i.getComponent().getShortClassName());
            }
        }
        return names;
    }

    @Test
    public void launcherStartsOnWaterTab() {
        ActivityController<MainActivity> c = App.launch();
        MainActivity a = c.get();
        BottomNavigationView nav = a.findViewById(R.id.navigation);
        // The water tab is selected with no tab chosen, and its list holds the single seeded row.
        assertEquals(R.id.navigation_water, nav.getSelectedItemId());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentlayout) instanceof WaterFragment);
        assertEquals(1, ((ListView) a.findViewById(R.id.watertimelistview)).getAdapter().getCount());
        assertEquals(a.getString(R.string.water_hello), ((TextView) a.findViewById(R.id.dialog)).getText().toString());

        // The first launch of a version tells every receiver, and WaterReceiver reschedules.
        assertEquals(List.of(".WaterReceiver", ".ExerciseReceiver", ".SleepReceiver"), updateReceivers());
        assertTrue(a.getSharedPreferences("Reboot", Context.MODE_PRIVATE).contains("reboot"));

        // onStop records the version, so the next launch sends nothing.
        c.pause().stop().destroy();
        assertEquals("1.0", a.getSharedPreferences(MainActivity.MAIN, Context.MODE_PRIVATE).getString(MainActivity.SW_VERSION, null));
        // Forgets the first launch's broadcasts so the check after relaunch sees only new ones.
        shadowOf(App.application()).clearBroadcastIntents();
        App.launch();
        assertEquals(List.of(), updateReceivers());
    }

    @Test
    public void tabsReplaceTheContent() {
        MainActivity a = App.open(R.id.navigation_exercise);
        // The exercise fragment is added under the tag "EXERCISE" as well as into contentlayout.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("EXERCISE") instanceof ExerciseFragment);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentlayout) instanceof ExerciseFragment);

        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_sleep);
        // Idling commits the fragment transaction that the tab change queued; without it
        // contentlayout would still hold the old fragment.
        App.idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentlayout) instanceof SleepFragment);

        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_water);
        App.idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.contentlayout) instanceof WaterFragment);
        assertEquals(1, ((ListView) a.findViewById(R.id.watertimelistview)).getAdapter().getCount());
    }

    @Test
    public void waterClickWithoutOverlayPermissionOpensSettingsAndIsDropped() {
        // launch() leaves the overlay permission ungranted, unlike App.open.
        MainActivity a = App.launch().get();
        App.tap(a.findViewById(R.id.fab));
        // Instead of adding a row, the floating button sends the user to the overlay-permission
        // settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        // The database still holds only the seeded row.
        assertEquals(1, new DbHelper(a).getWaterTimeList().size());
    }

    @Test
    public void characterAndBubbleClicksToast() {
        MainActivity a = App.open(R.id.navigation_water);
        // A ring time of 0 for row id "1" gives the water character's toast its text; only the
        // "1__" prefix is checked.
        a.getSharedPreferences("WaterRingtime", Context.MODE_PRIVATE).edit().putLong("1", 0L).commit();
        App.tap(a.findViewById(R.id.image));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1__"));

        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_exercise);
        App.idle();
        App.tap(a.findViewById(R.id.dialog));
        assertEquals("click exercise", ShadowToast.getTextOfLatestToast());

        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_sleep);
        App.idle();
        App.tap(a.findViewById(R.id.dialog));
        assertEquals("click sleep", ShadowToast.getTextOfLatestToast());
    }
}
