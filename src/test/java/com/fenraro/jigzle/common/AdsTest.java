/*
 * Robolectric tests for the ad, crash and remote-setting paths shared by the screens. They check
 * the banner's unit name, that the interstitial is requested exactly once per finished game, that
 * the game's crash handler logs, saves the puzzle and then hands the throwable on, and that
 * GservicesValue returns stored values, defaults and the retry outcome against a test provider.
 * Private state is read through reflection by field(...).
 */
package com.fenraro.jigzle.common;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.common.config.GservicesValue;
import com.google.android.gsf.GservicesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * getDeclaredField finds only fields declared on the given class itself, so callers must pass
     * the declaring class.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void aBannersUnitIdComesFromTheManifest() throws Exception {
        Activity chooser = Start.launch().get();
        Banner banner = chooser.findViewById(R.id.bannerView);
        assertEquals("local-banner-unit", field(Banner.class, "adUnitName").get(banner));
    }

    @Test
    public void anInterstitialIsAskedForOnceAfterAGame() throws Exception {
        PreloadedActivity activity = PreloadedActivityTest.open("p12");
        Carousel carousel = activity.findViewById(R.id.carousel);
        // The manager is declared in BaseActivity, not in the activity's own class, so it is
        // looked up there.
        Object manager = field(BaseActivity.class, "interstitialAdManager").get(activity);
        Field interstitial = field(InterstitialAdManager.class, "interstitial");
        // Two rounds show that each new game arms the request again, not only the first.
        for (int game = 0; game < 2; game++) {
            long time = SystemClock.uptimeMillis();
            PreloadedActivityTest.touch(carousel, time, MotionEvent.ACTION_DOWN, carousel.getWidth() / 2f);
            PreloadedActivityTest.touch(carousel, time + 50, MotionEvent.ACTION_UP, carousel.getWidth() / 2f);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Starting a game asks for nothing; only its result coming back sets the manager's
            // interstitial.
            assertNull(interstitial.get(manager));
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
            assertNotNull(interstitial.get(manager));
            // Cleared by hand, so the next check shows whether a second result of the same game
            // asks again.
            interstitial.set(manager, null);
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
            assertNull(interstitial.get(manager));
        }
    }

    @Test
    public void theGamesCrashHandlerLogsTheErrorAndSavesThePuzzleBeforeHandingOn() throws Exception {
        GameTest.open(GameTest.HARBOUR, false);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        // The default handler is swapped for a recorder so the hand-on is caught instead of ending
        // the run, and it is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        RuntimeException crash = new RuntimeException("crash");
        try {
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertSame(crash, handedOn[0]);
        assertTrue(SaveManager.hasState(GameTest.HARBOUR));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            // Any message under that tag beginning with the error prefix counts.
            logged |= item.msg.startsWith("ERROR DURING GAME");
        }
        assertTrue(logged);
    }

    @Test
    public void gservicesValueReadsANamedValueOrItsDefault() {
        String permission = "com.google.android.providers.gsf.permission.READ_GSERVICES";
        // Registered at the authority the reader queries, so init's reader reaches these values.
        GservicesProvider provider = Robolectric.setupContentProvider(GservicesProvider.class,
                "com.google.android.gsf.gservices");
        provider.put("jigzle:pieces", "35");
        provider.put("jigzle:name", "served");
        provider.put("jigzle:broken", "many");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        GservicesValue.init(RuntimeEnvironment.getApplication());

        assertEquals(35, (int) GservicesValue.value("jigzle:pieces", 12).get());
        assertEquals(12, (int) GservicesValue.value("jigzle:absent", 12).get());
        // "many" is no number, so the default 4 comes back.
        assertEquals(4L, (long) GservicesValue.value("jigzle:broken", 4L).get());
        // Per the assertions, one refusal is absorbed by get()'s retry with the calling identity
        // cleared, while two make the retry fail too and the SecurityException reaches the caller.
        provider.refuse(1);
        assertEquals("served", GservicesValue.value("jigzle:name", "default").get());
        provider.refuse(2);
        try {
            GservicesValue.value("jigzle:name", "default").get();
            fail();
        } catch (SecurityException expected) {
        }
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        // Without the permission the reader skips the query and returns the default.
        assertEquals("default", GservicesValue.value("jigzle:name", "default").get());
    }
}
