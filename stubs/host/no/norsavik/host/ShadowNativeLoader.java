// Stand-in for fbjni's library loading (see ShadowSoLoader): HybridData loads nothing.
package no.norsavik.host;

import com.facebook.soloader.nativeloader.NativeLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLoader.class)
public class ShadowNativeLoader {
  /**
   * Loads nothing; NativeLoader throws until given a delegate.
   */
  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }

  @Implementation
  protected static boolean loadLibrary(String name, int flags) {
    return true;
  }

  @Implementation
  protected static boolean isInitialized() {
    return true;
  }
}
