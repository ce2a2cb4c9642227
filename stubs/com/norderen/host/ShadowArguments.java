package com.norderen.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native maps and arrays, whose .so files don't load on the JVM:
 * a Robolectric shadow of {@link Arguments} that makes Java-only ones, on every thread.
 */
@Implements(Arguments.class)
public class ShadowArguments {
  /**
   * React Native's own Arguments returns WritableNativeMap and WritableNativeArray, backed by its
   * native library.
   */
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
