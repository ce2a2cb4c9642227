/*
 * Tells React Native which native modules exist and builds them on request. Each spec's NAME maps
 * to a constructor taking the React context; getModule calls it and the info provider declares
 * every module from the same table, so a new module needs only an entry in MODULES.
 */
package com.norderen;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The start that React Native calls: it creates each module of this library by its spec's NAME.
 */
public class NordeRenPackage extends BaseReactPackage {
  private static final Map<String, Function<ReactApplicationContext, NativeModule>> MODULES = Map.of(
      NativeStorageModuleSpec.NAME, StorageModule::new,
      NativeFileSystemModuleSpec.NAME, FileSystemModule::new,
      NativeUtilityModuleSpec.NAME, UtilityModule::new,
      NativeNordeRenSpec.NAME, NordeRenModule::new);

  @Override
  @Nullable
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // A new instance is made on every call; a name outside the table gives null.
    return MODULES.containsKey(name) ? MODULES.get(name).apply(reactContext) : null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      Map<String, ReactModuleInfo> infos = new HashMap<>();
      for (String name : MODULES.keySet()) {
        // The name doubles as the class name, and the last flag declares each module a
        // TurboModule.
        infos.put(name, new ReactModuleInfo(name, name, false, false, false, true));
      }
      return infos;
    };
  }
}
