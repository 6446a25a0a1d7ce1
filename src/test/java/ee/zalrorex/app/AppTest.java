package ee.zalrorex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Android's and the JS half's part in the tests: starts the app and waits for its results. */
@RunWith(RobolectricTestRunner.class)
abstract class AppTest {

  /** CleverTap keeps its instances in a static map; each test's new application needs its own. */
  @After
  public void forgetCleverTapInstance() throws ReflectiveOperationException {
    Field instances = CleverTapAPI.class.getDeclaredField("instances");
    instances.setAccessible(true);
    instances.set(null, null);
  }

  static MainApplication app() {
    return (MainApplication) RuntimeEnvironment.getApplication();
  }

  static ReactApplicationContext reactContext() {
    return (ReactApplicationContext) app().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
  }

  /** Starts MainActivity as the launcher does and returns the React context that it brings up. */
  static ReactApplicationContext start() {
    Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return reactContext();
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The JS promise: keeps what the module resolves. */
  static class RecordingPromise implements Promise {
    final List<Object> values = new ArrayList<>();
    Throwable rejection;

    @Override
    public void resolve(Object value) {
      values.add(value);
    }

    @Override
    public void reject(String code, Throwable throwable) {
      rejection = throwable;
    }
  }
}
