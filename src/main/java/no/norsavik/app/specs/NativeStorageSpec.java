/*
 * Declares what a native module registered as NativeStorage must provide, for a subclass to
 * implement. Getters answer JavaScript through a Promise. Several setters take none, so their
 * callers get no result or error back.
 */
package no.norsavik.app.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeStorageSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeStorage";

  public NativeStorageSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getTokens(Promise promise);

  /**
   * Only idToken is marked nullable; the other strings carry no such allowance.
   */
  @ReactMethod
  public abstract void saveTokensAndroid(String accessToken, String refreshToken, String expiresAt, @Nullable String idToken, Promise promise);

  /**
   * Takes the expiry as a double where saveTokensAndroid takes a string, and it has no idToken.
   */
  @ReactMethod
  public abstract void saveTokensIos(String accessToken, String refreshToken, double accessTokenExpiryDate, Promise promise);

  /**
   * With no Promise, the caller cannot learn whether the deletion happened.
   */
  @ReactMethod
  public abstract void deleteTokens();

  @ReactMethod
  public abstract void saveTrackerUserId(String userId);

  /**
   * The install id is read through a promise, but saveAppInstallId writes it without one.
   */
  @ReactMethod
  public abstract void getAppInstallId(Promise promise);

  @ReactMethod
  public abstract void saveAppInstallId(String value);

  /**
   * Returns nothing and has no promise, so JavaScript cannot wait for it to finish.
   */
  @ReactMethod
  public abstract void refreshWidget();
}
