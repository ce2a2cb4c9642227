/*
 * Declares a native utility module that JavaScript calls, and a subclass implements each abstract
 * method. The blocking synchronous methods return their value directly and CancelNotification
 * reports through its promise. The remaining void calls send nothing back to the caller.
 */
package com.norderen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeUtilityModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeUtilityModule";

  public NativeUtilityModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * This is the only event helper in this class: the map goes unchanged to the inherited emitter
   * callback under the name OnNotificationEvent, which JavaScript listeners must match.
   */
  protected final void emitOnNotificationEvent(ReadableMap value) {
    mEventEmitterCallback.invoke("OnNotificationEvent", value);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String DisplayNotification(ReadableMap options);

  @ReactMethod
  public abstract void CancelNotification(String id, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean IsAppInForeground();

  @ReactMethod
  public abstract void BringAppInForeground();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean IsMouseButtonDown(String button);

  @ReactMethod
  public abstract void Trace(String message);
}
