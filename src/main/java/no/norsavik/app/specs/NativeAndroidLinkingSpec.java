/*
 * Declares what a native module registered as NativeAndroidLinking must provide to JavaScript. A
 * concrete subclass fills in the three abstract methods, and React Native sends each JavaScript
 * call to them. Each method reports its outcome only through the Promise it receives.
 */
package no.norsavik.app.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAndroidLinkingSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, so JavaScript must look the module up by exactly this name.
   */
  public static final String NAME = "NativeAndroidLinking";

  public NativeAndroidLinkingSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void openAppLocaleSettings(Promise promise);

  @ReactMethod
  public abstract void openAppPushSettings(Promise promise);

  @ReactMethod
  public abstract void openSms(String address, String body, boolean isPreselectDefaultApp, Promise promise);
}
