// Stand-in for Branch's React Native module (a deep-link attribution service): it takes the
// session's link when the app starts and each new intent that reaches the app.
package io.branch.rnbranch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class RNBranchModule {

  private static Uri sessionLink;
  private static Intent latestIntent;

  public static void initSession(Uri uri, Activity activity) {
    sessionLink = uri;
  }

  public static void onNewIntent(Intent intent) {
    latestIntent = intent;
    sessionLink = intent.getData();
  }

  public static Uri getSessionLink() {
    return sessionLink;
  }

  public static Intent getLatestIntent() {
    return latestIntent;
  }
}
