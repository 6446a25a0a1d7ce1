/*
 * Hosts the React Native root component and fits the window around display cutouts and the
 * navigation bar. On Android 9 and later, onCreate first allows layout into short-edge cutouts and
 * turns off decor fitting. It then runs the splash and navigation bar helpers around the base
 * onCreate. Once the window is attached, a screen with no cutout gets decor fitting back, so only
 * cutout screens draw edge to edge. Branch link data is handed over on each start and each new
 * intent.
 */
package ee.zalrorex.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

import com.facebook.react.ReactActivity;

import ee.zalrorex.app.util.NavigationBarUtil;
import ee.zalrorex.app.util.SplashScreenUtil;

import io.branch.rnbranch.RNBranchModule;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "BarkingAppV2";
  }

    @Override
    protected void onStart() {
        super.onStart();
        // Passes the data URI of the intent that launched this activity, so Branch can open its
        // session from that link.
        RNBranchModule.initSession(getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RNBranchModule.onNewIntent(intent);
    }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      this.addBottomNotchSupport();
      SplashScreenUtil.init(this);
      // Passing null instead of the saved bundle makes the base activity start without restoring
      // earlier state.
      super.onCreate(null);
      NavigationBarUtil.init(this);
  }

  @Override
  public void onAttachedToWindow() {
      super.onAttachedToWindow();

      // Window insets and cutouts exist only from API 28, so older versions keep the default
      // window fitting.
      if (isVersionOlderThanPie()) {
          return;
      }

      DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
      if (cutout == null) {
          setDecorFitsSystemWindows(true);
      }
  }

  private void addBottomNotchSupport() {
      if (isVersionOlderThanPie()) {
          return;
      }

      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);

      setDecorFitsSystemWindows(false);
  }

    private boolean isVersionOlderThanPie() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    private void setDecorFitsSystemWindows(boolean value) {
      WindowCompat.setDecorFitsSystemWindows(getWindow(), value);
    }
}
