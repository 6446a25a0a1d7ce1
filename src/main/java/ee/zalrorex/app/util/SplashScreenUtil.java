/*
 * Shows the splash screen at start-up and, only when the network check reports no connection,
 * hides it after a fixed delay; otherwise this class never hides it.
 */
package ee.zalrorex.app.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import ee.zalrorex.app.common.Constant;

import org.devio.rn.splashscreen.SplashScreen;

public class SplashScreenUtil
{
    public static void init(final Activity activity)
    {
        show(activity);

        if (!NetworkUtil.findState(activity))
            hide(activity);
    }

    private static void show(final Activity activity)
    {
        SplashScreen.show(activity);
    }

    private static void hide(final Activity activity)
    {
        // Posting to the main looper runs the hide on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> SplashScreen.hide(activity), Constant.DELAY_SPLASH_SCREEN);
    }
}
