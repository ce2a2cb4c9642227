/*
 * Builds the storage module through the package as React Native would, opens the example database
 * in the default folder because the location is empty, stores two keys and prints them. It asserts
 * nothing, so it passes as long as no call throws.
 */
package com.norderen;

import com.facebook.react.bridge.BridgeReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: React Native's part, then two keys stored and printed. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    NativeStorageModuleSpec storage = (NativeStorageModuleSpec) new NordeRenPackage()
        .getModule(NativeStorageModuleSpec.NAME, new BridgeReactContext(RuntimeEnvironment.getApplication()));
    storage.createDatabase("example", "");
    storage.setItem("example", "greeting", "hello");
    storage.setItem("example", "answer", "42");
    System.out.println("greeting = " + storage.getItem("example", "greeting"));
    System.out.println("answer = " + storage.getItem("example", "answer"));
  }
}
