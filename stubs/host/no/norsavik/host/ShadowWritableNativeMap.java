// Stand-in for the C++ side of React Native's writable maps (see ShadowReadableNativeMap).
package no.norsavik.host;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  @Implementation
  protected void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Implementation
  protected void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Implementation
  protected void putInt(String key, int value) {
    values.put(key, value);
  }

  @Implementation
  protected void putString(String key, String value) {
    values.put(key, value);
  }

  @Implementation
  protected void putNull(String key) {
    values.put(key, null);
  }

  /**
   * Keeps any ReadableMap as given; React Native's accepts only a native map or null.
   */
  @Implementation
  protected void putMap(String key, ReadableMap value) {
    values.put(key, value);
  }
}
