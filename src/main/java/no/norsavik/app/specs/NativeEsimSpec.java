/*
 * Declares what a native module registered as NativeEsim must provide, for a subclass to
 * implement. Three methods answer yes-or-no queries synchronously, and one asynchronous method
 * takes an activation code.
 */
package no.norsavik.app.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeEsimSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeEsim";

  public NativeEsimSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Being blocking and synchronous, the JavaScript caller waits for this boolean, so a slow
   * implementation stalls the JavaScript thread.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean supportEsim();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean hasEsimCapability();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean hasCarrierPermission();

  /**
   * Unlike the three checks, this one answers later through the promise.
   */
  @ReactMethod
  public abstract void downloadEsimProfile(String activationCode, Promise promise);
}
