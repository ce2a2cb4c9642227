/*
 * Declares a native key-value store that JavaScript uses, with named databases that hold string
 * items under string keys, and a subclass implements each abstract method. Only getItem blocks and
 * returns a value, which may be null. The other calls return nothing, so JavaScript learns neither
 * when they finish nor whether they succeeded.
 */
package com.norderen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeStorageModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeStorageModule";

  public NativeStorageModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void createDatabase(String databaseName, String location);

  @ReactMethod
  public abstract void removeDatabase(String databaseName);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getItem(String databaseName, String key);

  @ReactMethod
  public abstract void setItem(String databaseName, String key, String value);

  @ReactMethod
  public abstract void removeItem(String databaseName, String key);
}
