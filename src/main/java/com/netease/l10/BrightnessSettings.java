/*
 * Reads and writes screen brightness for UnityPlayer.currentActivity, either as the system setting
 * (mode, and a level from 0 to 255) or as the current window's override (0 to 1). Every method
 * catches any exception, logs it, and then returns 0 or does nothing, so a failure reads as zero.
 * Window changes are posted to the UI thread.
 */
package com.netease.l10;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class BrightnessSettings {
    private static final String TAG = BrightnessSettings.class.getSimpleName();

    /**
     * 判断当前屏幕的亮度模式，是自动亮度还是手动亮度
     *
     * @return 手动亮度返回0; 自动亮度返回1; 获取失败时返回0
     */
    public static int getBrightnessMode() {
        // Stays 0 if the read throws, which is the same value as manual mode.
        int screenMode = 0;
        try {
            final Activity activity = UnityPlayer.currentActivity;
            screenMode = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            Log.e(TAG, "获得当前屏幕的亮度模式失败：", e);
        }
        return screenMode;
    }

    /**
     * 设置当前屏幕的亮度模式 是自动亮度还是手动亮度
     * 0为手动亮度, 1为自动亮度
     */
    public static void setBrightnessMode(final int mode) {
        try {
            final Activity activity = UnityPlayer.currentActivity;
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    mode);
        } catch (Exception e) {
            Log.e(TAG, "设置当前屏幕的亮度模式失败：", e);
        }
    }

    /**
     * 获得当前Activity的亮度 0 到 1 由暗到亮
     */
    public static float getActivityScreenBrightness() {
        // A window with no override reads -1 (BRIGHTNESS_OVERRIDE_NONE), a value outside 0 to 1.
        float result = 0;
        try {
            Activity activity = UnityPlayer.currentActivity;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            result = lp.screenBrightness;
        } catch (Exception e) {
            Log.e(TAG, "获取当前屏幕的亮度失败：", e);
        }
        return result;
    }

    /**
     * 设置当前Activity的亮度 0 到 1 由暗到亮
     */
    public static void setActivityScreenBrightness(float brightness) {

        try {

            // Only the upper bound is clamped: 1.5 becomes 1.0, while a negative value passes
            // through unchanged.
            final float value = (brightness > 1.0F ? 1.0F : brightness);
            final Activity activity = UnityPlayer.currentActivity;
            // Window attributes are changed on the UI thread. An exception inside this runnable is
            // thrown there later, outside the surrounding try.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.screenBrightness = value;
                    activity.getWindow().setAttributes(lp);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "设置当前屏幕的亮度失败：", e);
        }
    }

    /**
     * 返回当前设备的系统亮度的值 0 到 255
     */
    public static int getSystemBrightness() {
        int result = 0;
        try {
            Activity activity = UnityPlayer.currentActivity;
            result = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            Log.e(TAG, "设置系统的亮度失败：", e);
        }
        return result;
    }

    /**
     * 设置当前设备的系统亮度的值 0 到 255
     */
    public static void setSystemBrightness(int brightness) {
        // Clamped to 0..255 before writing, so 300 becomes 255 and -5 becomes 0.
        if (brightness > 255) {
            brightness = 255;
        }
        try {
            if (brightness < 0) {
                brightness = 0;
            }
            final Activity activity = UnityPlayer.currentActivity;
            Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
            // Tells content observers registered on the brightness URI that the value was
            // rewritten.
            activity.getContentResolver().notifyChange(uri, null);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "设置系统的亮度失败：", e);
        }
    }
}
