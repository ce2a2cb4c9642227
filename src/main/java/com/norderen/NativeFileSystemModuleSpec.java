/*
 * Declares the native file-system module that JavaScript calls: a subclass implements each
 * abstract method, and React Native finds the module by the name getName returns. Blocking
 * synchronous methods hand their return value straight back to the caller, while the rest return
 * nothing at the moment of the call.
 */
package com.norderen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeFileSystemModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeFileSystemModule";

  public NativeFileSystemModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean exists(String path);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String file_size(String path);

  /**
   * JavaScript gets the result only when the implementation settles this promise.
   */
  @ReactMethod
  public abstract void GetImageSize(String path, Promise promise);

  @ReactMethod
  public abstract void GetWindowsKnownFolderDownloads(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String GetWindowsAppLocalFolder();

  @ReactMethod
  public abstract void ShowInFileExplorer(String fileUri);
}
