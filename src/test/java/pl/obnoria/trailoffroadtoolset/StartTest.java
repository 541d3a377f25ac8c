/*
 * Covers the start sequence: the splash, the disclaimer on the first run, the seven-page tutorial,
 * and the main screen once both are done. startFromSplash is given the activity each path should
 * open, and launchNext is given the one each click should lead to. The splash opens its next
 * screen after a delay, which the tests pass by advancing the main looper three seconds.
 */
package pl.obnoria.trailoffroadtoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import pl.obnoria.trailoffroadtoolset.util.PreferencesUtil;

public class StartTest extends AppTestBase {

    @Test
    public void splashLeadsToDisclaimerOnFirstRun() {
        startFromSplash(Disclaimer.class);
    }

    @Test
    public void splashGoesStraightToMainScreenOnceAgreedAndShown() {
        agreeDisclaimerAndShowInfo();
        startFromSplash(TrailOffRoad.class);
    }

    @Test
    public void splashOpensTheNextScreenOnceAndNotAfterTheUserLeft() {
        // A splash taken through pause, stop, restart and resume must still open exactly one next
        // screen: the first poll finds it and the second finds nothing.
        ActivityController<Splash> returnedTo = Robolectric.buildActivity(Splash.class).setup();
        returnedTo.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
        returnedTo.pause().stop().destroy();

        ActivityController<Splash> leftEarly = Robolectric.buildActivity(Splash.class).setup();
        // Leaving with back before the delay ends means no screen starts, even after the delay has
        // passed.
        leftEarly.get().onBackPressed();
        leftEarly.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void agreeingOpensTheTutorial() {
        Disclaimer disclaimer = startFromSplash(Disclaimer.class);
        disclaimer.findViewById(R.id.agree_btn).performClick();

        // Agreeing stores the flag and moves on to the tutorial.
        assertTrue(PreferencesUtil.getDisclaimerAgreed(app));
        launchNext(Info.class);
    }

    @Test
    public void disagreeingClosesAndAsksAgainNextTime() {
        Disclaimer disclaimer = startFromSplash(Disclaimer.class);
        disclaimer.findViewById(R.id.disagree_btn).performClick();

        // Disagreeing finishes without storing agreement, so the next start shows the disclaimer
        // again.
        assertTrue(disclaimer.isFinishing());
        assertFalse(PreferencesUtil.getDisclaimerAgreed(app));
        startFromSplash(Disclaimer.class);
    }

    @Test
    public void tutorialShowsSevenPagesThenResumesToMainScreen() {
        PreferencesUtil.setDisclaimerAgreed(app, true);
        startFromSplash(Disclaimer.class); // agreed before: it goes on to the tutorial
        Info info = launchNext(Info.class);
        ViewPager pager = info.findViewById(R.id.tutorial_viewpager);
        View resume = info.findViewById(R.id.tutorial_resume_button);
        // The page indicator shows and the resume button stays hidden until the last page, index
        // 6, where the two swap.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, info.findViewById(R.id.indicator).getVisibility());
        assertEquals(View.INVISIBLE, resume.getVisibility());

        pager.setCurrentItem(6);
        idle();
        assertEquals(View.INVISIBLE, info.findViewById(R.id.indicator).getVisibility());
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        launchNext(TrailOffRoad.class);
    }

    @Test
    public void mainScreenPostsTheFullVersionNoticeOnce() {
        agreeDisclaimerAndShowInfo();
        startFromSplash(TrailOffRoad.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.full_version_message),
                shadowOf(shadowOf(notifications).getNotification(1253)).getContentText());

        // After the notice is cancelled, a second start posts nothing, so the notice appears only
        // once.
        notifications.cancelAll();
        startFromSplash(TrailOffRoad.class);
        assertEquals(0, shadowOf(notifications).size());
    }
}
