// Stand-in for the React Native runtime (a host program whose engine and bridge are native libraries): a JS object kept in a Java map; nested maps and lists read as maps and arrays.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {

  private final Map<String, Object> values;

  public JavaOnlyMap() {
    this(new HashMap<>());
  }

  public JavaOnlyMap(Map<String, Object> values) {
    this.values = values;
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) values.get(name)).intValue();
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  @SuppressWarnings("unchecked")
  public ReadableArray getArray(String name) {
    return new JavaOnlyArray((List<Object>) values.get(name));
  }

  @Override
  @SuppressWarnings("unchecked")
  public ReadableMap getMap(String name) {
    return new JavaOnlyMap((Map<String, Object>) values.get(name));
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }
}
