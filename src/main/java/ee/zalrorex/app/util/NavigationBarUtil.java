/*
 * When the system reports gesture navigation, lets the activity's window draw beneath the
 * navigation bar and makes that bar transparent; in any other mode, including when the mode cannot
 * be read, the window is left unchanged.
 */
package ee.zalrorex.app.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import ee.zalrorex.app.R;
import ee.zalrorex.app.common.Constant;

public class NavigationBarUtil
{
    public static void init(final Activity activity)
    {
        if (findMode(activity) == Constant.NAVIGATION_BAR_MODE_GESTURE)
        {
            final Window window = activity.getWindow();
            setVisibility(window);
            setColor(window);
        }
    }

    // Reads the system's navigation bar mode from the platform integer resource, if it exists
    private static int findMode(final Activity activity)
    {
        final Resources resources = activity.getBaseContext().getResources();
        // The name, type and package of the looked-up resource all come from the app's own strings
        // rather than from code.
        final int identifier = resources.getIdentifier(findValue(resources, R.string.navigation_bar_mode), findValue(resources, R.string.type_integer), findValue(resources, R.string.package_android));
        // getIdentifier returns 0 when no such resource exists, which maps to the undefined mode
        // so init does nothing.
        return identifier == 0 ? Constant.NAVIGATION_BAR_MODE_UNDEFINED : resources.getInteger(identifier);
    }

    private static String findValue(final Resources resources, final int id)
    {
        return resources.getString(id);
    }

    private static void setVisibility(final Window window)
    {
        // This replaces every visibility flag already set on the root view rather than adding to
        // them.
        window.getDecorView().getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private static void setColor(final Window window)
    {
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
