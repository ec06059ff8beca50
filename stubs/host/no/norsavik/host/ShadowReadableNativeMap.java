// Stand-in for the C++ side of React Native's native maps: the values live in a HashMap, so
// maps that the modules build and resolve can be read back on the JVM.
package no.norsavik.host;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
  final HashMap<String, Object> values = new HashMap<>();

  @Implementation
  protected boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Implementation
  protected boolean isNull(String name) {
    return values.get(name) == null;
  }

  @Implementation
  protected boolean getBoolean(String name) {
    return (Boolean) values.get(name);
  }

  @Implementation
  protected double getDouble(String name) {
    return ((Number) values.get(name)).doubleValue();
  }

  @Implementation
  protected int getInt(String name) {
    return ((Number) values.get(name)).intValue();
  }

  @Implementation
  protected String getString(String name) {
    return (String) values.get(name);
  }

  @Implementation
  protected ReadableMap getMap(String name) {
    return (ReadableMap) values.get(name);
  }

  @Implementation
  protected HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }
}
