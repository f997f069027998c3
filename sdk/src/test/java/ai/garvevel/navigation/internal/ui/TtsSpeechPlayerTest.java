/*
 * Checks voice guidance in two ways: through a simulated drive on the launched navigation screen,
 * and directly on the first SpeechPlayer of a SpeechPlayerManager. Robolectric's shadow
 * TextToSpeech records what would be spoken. Each test hands the engine its init result itself,
 * then idles the main looper so that work posted on that result runs before the spoken list is
 * read. The screen field lets tearDown close whatever a test launched.
 */
package ai.garvevel.navigation.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationScreen;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.voice.SpeechAnnouncementBuilder;
import ai.garvevel.navigation.ui.voice.SpeechPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Voice guidance: voice milestones of the navigation screen spoken through Android's
 * TextToSpeech. The device's engine reports itself ready through the init listener, which the
 * tests call as the engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsSpeechPlayerTest {
    private NavigationScreen screen;

    /**
     * Runs after every test, failed ones included, so no launched screen carries over; tests that
     * build only a manager leave the field null.
     */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void theFirstStepsVoiceMilestoneIsSpokenWithItsAnnouncement() throws Exception {
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        // engineReady takes the most recently created TextToSpeech, so it is called after the
        // launch and before any driving.
        ShadowTextToSpeech engine = engineReady();
        screen.drive(Duration.ofSeconds(2));

        // After two seconds there is exactly one utterance: the first voice instruction of the
        // first step of the first leg, word for word.
        assertEquals(Collections.singletonList(
                route.legs().get(0).steps().get(0).voiceInstructions().get(0).announcement()),
                engine.getSpokenTextList());
    }

    /** Muted after the first announcement, the drive reaches the waypoint without another. */
    @Test
    public void nothingIsSpokenWhileMuted() throws Exception {
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        screen = NavigationScreen.launch(NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        ShadowTextToSpeech engine = engineReady();
        screen.drive(Duration.ofSeconds(2));
        assertEquals(1, engine.getSpokenTextList().size());

        // The sound button mutes. From here the drive runs in one-second slices for up to 60
        // seconds and stops early once an arrive dialog shows.
        screen.view(R.id.soundButton).performClick();
        for (int second = 0; second < 60 && !arriveDialogShows(); second++) {
            screen.drive(Duration.ofSeconds(1));
        }
        assertTrue(arriveDialogShows());
        // The count is still the single announcement spoken before muting.
        assertEquals(1, engine.getSpokenTextList().size());
    }

    @Test
    public void announcementsBeforeTheEngineIsReadyAreSpokenInOrderOnceItIs() {
        // The manager's constructor has already created an engine, which stays uninitialised while
        // both announcements are played.
        SpeechPlayer player = new SpeechPlayerManager(RuntimeEnvironment.getApplication(), "en").speechPlayers.get(0);
        player.play(new SpeechAnnouncementBuilder().announcement("Head east").build());
        player.play(new SpeechAnnouncementBuilder().announcement("Turn left").build());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(engine.getSpokenTextList().isEmpty());

        // Nothing is spoken until SUCCESS is reported; after it and the idle, both announcements
        // come out in the order they were played.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Head east", "Turn left"), engine.getSpokenTextList());
    }

    /** An engine that fails to start is let go; the next announcement starts a fresh one, which speaks it. */
    @Test
    public void afterTheEngineFailsToStartTheNextAnnouncementIsSpokenByAFreshEngine() {
        SpeechPlayer player = new SpeechPlayerManager(RuntimeEnvironment.getApplication(), "en").speechPlayers.get(0);
        // Captured before play so the test can check that play made a different engine instead of
        // reusing this one.
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        shadowOf(Looper.getMainLooper()).idle();

        player.play(new SpeechAnnouncementBuilder().announcement("Turn left").build());
        TextToSpeech fresh = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(failed, fresh);
        shadowOf(fresh).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("Turn left"), shadowOf(fresh).getSpokenTextList());
    }

    private static boolean arriveDialogShows() {
        // The latest dialog may be an earlier one that has closed, so isShowing is checked as well
        // as null.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Reports SUCCESS to the most recently created engine and runs the posted work; it must be
     * called after the engine under test exists.
     */
    private static ShadowTextToSpeech engineReady() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }
}
