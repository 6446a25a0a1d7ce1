// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a view manager for a view without children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
