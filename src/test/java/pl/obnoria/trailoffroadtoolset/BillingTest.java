/*
 * Drives the in-app purchase path through the real main and settings screens. Each test starts on
 * the main screen with the disclaimer and tutorial already marked done, opens settings through its
 * button, and checks preferences and views after the unlock click. IabHelper.setPaid decides
 * whether that click ends as a paid or an unpaid purchase, so it must be called before the click.
 * The last test leaves the app with back, which has to stop the location and recording services.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.obnoria.gps.LocationService;
import pl.obnoria.gps.RecordingServiceImplementation;
import pl.obnoria.trailoffroadtoolset.util.IabHelper;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class BillingTest extends AppTestBase {

    private TrailOffRoad main;

    @Before
    public void openMainScreen() {
        agreeDisclaimerAndShowInfo();
        main = startFromSplash(TrailOffRoad.class);
    }

    private Settings openSettings() {
        main.findViewById(R.id.btn_settings).performClick();
        return launchNext(Settings.class);
    }

    @Test
    public void unpaidPurchaseLeavesTheAppFree() {
        // Without setPaid the unlock click ends unpaid, so the full-version flag stays false and
        // the unlock row stays on screen.
        Settings settings = openSettings();
        settings.findViewById(R.id.unlock_full_version).performClick();

        assertFalse(PreferencesUtil.getFullVersion(app));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.unlock_full_version).getVisibility());
    }

    @Test
    public void paidPurchaseMakesTheAppFull() {
        IabHelper.setPaid(true);
        Settings settings = openSettings();
        settings.findViewById(R.id.unlock_full_version).performClick();

        assertTrue(PreferencesUtil.getFullVersion(app));
        assertEquals(View.GONE, settings.findViewById(R.id.unlock_full_version).getVisibility());
        CheckBox nightMode = settings.findViewById(R.id.night_mode_check_box);
        nightMode.performClick();
        assertTrue(nightMode.isChecked());
        // In the full version night mode checks at once; a null latest dialog shows that no unlock
        // prompt was raised, unlike the free-version case in SettingsTest.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void backTwiceClosesTheAppAndStopsItsServices() {
        assertTrue(isRunning(LocationService.class));
        // The first back press only warns with a toast and keeps the activity alive.
        main.onBackPressed();
        assertEquals(main.getString(R.string.s_press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // runServices lets the service shutdown caused by the second back press take effect before
        // the services are checked.
        runServices();
        assertTrue(main.isFinishing());
        assertFalse(isRunning(LocationService.class));
        assertFalse(isRunning(RecordingServiceImplementation.class));
    }
}
