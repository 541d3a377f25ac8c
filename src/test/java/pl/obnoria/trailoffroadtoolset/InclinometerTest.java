/*
 * Checks the main screen's inclinometer by feeding positions through tilt and reading the roll and
 * pitch views, the alarm texts and the activity's private mediaPlayer. Readings show as three
 * spaced digits, so a roll of 35 reads "  0 3 5". The default thresholds, a warning at 20 and an
 * alarm at 30, are straddled by the tilt values used here. Calibration, the sound toggle, the
 * panels' circle size in day and night themes and the kilometre counter format are covered in
 * turn.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import pl.obnoria.trailoffroadtoolset.util.IabHelper;
import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class InclinometerTest extends AppTestBase {

    private TrailOffRoad main;

    @Before
    public void openMainScreen() {
        agreeDisclaimerAndShowInfo();
        main = startFromSplash(TrailOffRoad.class);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean alarmPlaying() throws Exception {
        // Reads mediaPlayer by reflection; a null player counts as silent, since none may have
        // been created yet.
        MediaPlayer player = (MediaPlayer) field(main, "mediaPlayer");
        return player != null && player.isPlaying();
    }

    @Test
    public void rollPastTheThresholdsShowsWarningAndAlarm() throws Exception {
        tilt(90, 35);
        assertEquals("  0 3 5", text(R.id.roll_info));
        assertEquals(main.getString(R.string.s_alarm), text(R.id.roll_alarm_text));
        assertTrue(alarmPlaying());

        // A roll of 25 is past the warning angle of 20 but under the alarm angle of 30, so the
        // text drops to the warning.
        tilt(90, 25);
        assertEquals(main.getString(R.string.s_warning), text(R.id.roll_alarm_text));

        tilt(90, 0);
        assertEquals("", text(R.id.roll_alarm_text));
        assertEquals("", text(R.id.pitch_alarm_text));
        assertFalse(alarmPlaying());
    }

    @Test
    public void calibrateMakesTheCurrentPositionReadLevel() throws Exception {
        tilt(80.7, 12.3);
        // This position reads roll 12 and pitch 9 before calibration.
        assertEquals("  0 1 2", text(R.id.roll_info));
        assertEquals("  0 0 9", text(R.id.pitch_info));

        // Calibration stores the current roll, 12 here, as the offset, so the same tilt afterwards
        // reads zero on both axes.
        main.findViewById(R.id.btn_calibrate).performClick();
        // Advancing the main looper one second lets any delayed work from the click run before the
        // next reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tilt(80.7, 12.3);

        assertEquals("  0 0 0", text(R.id.roll_info));
        assertEquals("  0 0 0", text(R.id.pitch_info));
        assertEquals(12, PreferencesUtil.getRollCalibration(app));
    }

    @Test
    public void soundButtonTurnsTheAlarmSoundOffAndOn() throws Exception {
        tilt(90, 35);
        assertTrue(alarmPlaying());

        main.findViewById(R.id.btn_alarm).performClick();
        // A fresh reading of 36 makes the screen decide the alarm again, now with the sound off.
        tilt(90, 36);
        assertFalse(PreferencesUtil.getSoundAlarm(app));
        assertEquals(R.drawable.sound_off_btn_bg, shadowOf(
                ((ImageButton) main.findViewById(R.id.btn_alarm)).getDrawable()).getCreatedFromResId());
        assertFalse(alarmPlaying());

        main.findViewById(R.id.btn_alarm).performClick();
        tilt(90, 35);
        assertTrue(alarmPlaying());
    }

    private void assertCirclesFitTheirOwnCars() {
        for (int id : new int[] {R.id.inclinometer_panel_side_surface, R.id.inclinometer_panel_back_surface}) {
            BasePanelSurface panel = (BasePanelSurface) main.findViewById(id);
            // The radius is the panel bitmap's width divided by 1.5 and truncated: a 300-pixel car
            // image gives r = 200.
            assertEquals((int) (panel.mBitmap.getWidth() / 1.5f), panel.r);
        }
    }

    @Test
    public void eachPanelsCircleIsSizedToItsOwnCarByDayAndByNight() {
        assertCirclesFitTheirOwnCars();

        // Night mode needs the full version, so the paid unlock comes first. The main screen is
        // then restarted from the splash so its panels are rebuilt with the night images.
        IabHelper.setPaid(true);
        main.findViewById(R.id.btn_settings).performClick();
        Settings settings = launchNext(Settings.class);
        settings.findViewById(R.id.unlock_full_version).performClick();
        settings.findViewById(R.id.night_mode_check_box).performClick();
        settings.finish();
        closeFinishedActivities();
        assertTrue(PreferencesUtil.getNightMode(app));
        main = startFromSplash(TrailOffRoad.class);
        assertCirclesFitTheirOwnCars();
    }

    @Test
    public void distanceIsFormattedAsKilometreDigits() {
        assertEquals("0 0.0 0 0", text(R.id.meters_counter));
        // Metres become kilometres with two whole and three fractional digits, spaced apart:
        // 1234.4 m gives 01.234, and the part below a metre drops out.
        assertEquals("0 1.2 3 4", TrailOffRoad.getFormattedDistance(1234.4f));
        assertEquals("1 2.3 4 5", TrailOffRoad.getFormattedDistance(12345f));
    }
}
