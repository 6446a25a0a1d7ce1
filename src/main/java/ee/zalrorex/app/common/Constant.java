/*
 * Shared static values: the network module's JavaScript name, navigation bar mode codes and the
 * splash delay.
 */
package ee.zalrorex.app.common;

public class Constant {

    public static String MODULE_NETWORK = "NetworkModule";
    public static int NAVIGATION_BAR_MODE_UNDEFINED = -1;
    public static int NAVIGATION_BAR_MODE_GESTURE = 2;
    public static int DELAY_SPLASH_SCREEN = 2500;
}
