// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a JS array kept in a Java list; nested maps read as maps.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class JavaOnlyArray implements ReadableArray {

  private final List<Object> values;

  public JavaOnlyArray(List<Object> values) {
    this.values = values;
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public double getDouble(int index) {
    return ((Number) values.get(index)).doubleValue();
  }

  @Override
  @SuppressWarnings("unchecked")
  public ReadableMap getMap(int index) {
    return new JavaOnlyMap((Map<String, Object>) values.get(index));
  }
}
