/*
 * Checks the three setter and getter pairs of BrightnessSettings through
 * UnityPlayer.currentActivity, which each test sets, and how they behave when it is null.
 */
package com.netease.l10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Unity calls these statics with its player's activity current. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessSettingsTest {

    @After
    public void noActivity() {
        // currentActivity is static, so clearing it keeps one test's activity out of the next in
        // whatever order JUnit runs them; the no-activity test depends on this.
        UnityPlayer.currentActivity = null;
    }

    private static void unityActivity() {
        // setup() takes the activity through create, start and resume.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void brightnessModeIsSetAndRead() {
        unityActivity();
        BrightnessSettings.setBrightnessMode(1);
        assertEquals(1, BrightnessSettings.getBrightnessMode());
        BrightnessSettings.setBrightnessMode(0);
        assertEquals(0, BrightnessSettings.getBrightnessMode());
    }

    @Test
    public void windowBrightnessIsSetAndReadWithTheTopClamped() {
        unityActivity();
        BrightnessSettings.setActivityScreenBrightness(0.25f);
        assertEquals(0.25f, BrightnessSettings.getActivityScreenBrightness(), 0f);
        // 3 is clamped to 1, the top of the window's brightness range; the bottom is not checked.
        BrightnessSettings.setActivityScreenBrightness(3f);
        assertEquals(1f, BrightnessSettings.getActivityScreenBrightness(), 0f);
    }

    @Test
    public void systemBrightnessIsSetAndReadWithin0To255() {
        unityActivity();
        BrightnessSettings.setSystemBrightness(120);
        assertEquals(120, BrightnessSettings.getSystemBrightness());
        // 300 is clamped to 255 and -5 to 0.
        BrightnessSettings.setSystemBrightness(300);
        assertEquals(255, BrightnessSettings.getSystemBrightness());
        BrightnessSettings.setSystemBrightness(-5);
        assertEquals(0, BrightnessSettings.getSystemBrightness());
    }

    @Test
    public void withoutAnActivityTheFailureIsLoggedAndZeroRead() {
        BrightnessSettings.setSystemBrightness(100);
        assertEquals(0, BrightnessSettings.getBrightnessMode());
        assertEquals(0f, BrightnessSettings.getActivityScreenBrightness(), 0f);
        assertEquals(0, BrightnessSettings.getSystemBrightness());
        // Each of the four calls logs its own failure with the exception attached, and the getters
        // return 0.
        assertEquals(4, ShadowLog.getLogsForTag("BrightnessSettings").size());
        assertNotNull(ShadowLog.getLogsForTag("BrightnessSettings").get(0).throwable);
    }
}
