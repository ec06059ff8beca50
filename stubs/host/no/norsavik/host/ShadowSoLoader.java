// Stand-in for React Native's native libraries (libreactnative, Hermes, Yoga, fbjni), which are
// Android binaries that cannot load on the JVM. With com.facebook.* instrumented (see
// robolectric.properties) their native methods do nothing, and this shadow loads no library.
// The app's first load is also where the process's Keystore stand-in gets installed.
package no.norsavik.host;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    AndroidKeyStoreStandIn.install();
  }

  @Implementation
  protected static void init(Context context, int flags) {
  }

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
  }

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }

  @Implementation
  protected static boolean loadLibrary(String name, int flags) {
    return true;
  }
}
