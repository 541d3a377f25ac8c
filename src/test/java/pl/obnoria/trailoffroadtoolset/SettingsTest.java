/*
 * Tests the settings screen opened from the main screen: roll thresholds, night mode in the free
 * version and the rating entry. The two roll bars stay ordered, with warning never above alarm,
 * and moving one past the other drags it along. For example, warning 40 lifts alarm from 30 to 40,
 * and alarm 35 pulls warning down from 40 to 35. The values reach preferences and the main screen
 * once settings closes.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class SettingsTest extends AppTestBase {

    private Settings settings;

    @Before
    public void openSettings() {
        agreeDisclaimerAndShowInfo();
        TrailOffRoad main = startFromSplash(TrailOffRoad.class);
        main.findViewById(R.id.btn_settings).performClick();
        settings = launchNext(Settings.class);
    }

    @Test
    public void warningBarPushesTheAlarmBarAndTheMainScreenWarnsAtTheNewAngles() throws Exception {
        SeekBar warning = settings.findViewById(R.id.roll_warning_seek_bar);
        SeekBar alarm = settings.findViewById(R.id.roll_alarm_seek_bar);
        // The defaults are a warning at 20 and an alarm at 30.
        assertEquals(20, warning.getProgress());
        assertEquals(30, alarm.getProgress());

        warning.setProgress(40);
        assertEquals(40, alarm.getProgress());
        alarm.setProgress(50);
        assertEquals(40, warning.getProgress());
        alarm.setProgress(35);
        assertEquals(35, warning.getProgress());
        alarm.setProgress(50);
        // Closing settings relaunches the main screen with the new angles; 40 lies between warning
        // 35 and alarm 50, so it warns.
        settings.findViewById(R.id.icon_close).performClick();
        TrailOffRoad main = launchNext(TrailOffRoad.class);

        assertEquals(35, PreferencesUtil.getRollWarning(app));
        assertEquals(50, PreferencesUtil.getRollAlarm(app));
        tilt(90, 40);
        assertEquals(main.getString(R.string.s_warning),
                ((TextView) main.findViewById(R.id.roll_alarm_text)).getText().toString());
    }

    @Test
    public void nightModeInTheFreeVersionAsksToUnlock() {
        CheckBox nightMode = settings.findViewById(R.id.night_mode_check_box);
        nightMode.performClick();

        // The free version leaves the box unchecked and shows the unlock dialog instead.
        assertFalse(nightMode.isChecked());
        assertEquals(settings.getString(R.string.s_night_mode_unlock_dialog_title),
                shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void ratingOpensTheStorePageAndRaisesTheFreeLimits() {
        assertEquals(3, PreferencesUtil.getFreeVersionSaveLimit(app));
        settings.findViewById(R.id.rate_if_like).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=pl.obnoria.trailoffroadtoolset", store.getDataString());
        assertTrue(PreferencesUtil.getRated(app));
        // Rating raises the free save limit from 3 to 5 and the recording limit to 4000 m.
        assertEquals(5, PreferencesUtil.getFreeVersionSaveLimit(app));
        assertEquals(4000f, PreferencesUtil.getFreeVersionRecordingLimit(app), 0);
    }
}
