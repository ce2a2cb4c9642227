package com.norderen;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The start that React Native calls: it creates each module of this library by its spec's NAME.
 */
public class NordeRenPackage extends BaseReactPackage {
  private static final String[] NAMES = {
    NativeStorageModuleSpec.NAME, NativeFileSystemModuleSpec.NAME, NativeUtilityModuleSpec.NAME
  };

  @Override
  @Nullable
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    switch (name) {
      case NativeStorageModuleSpec.NAME:
        return new StorageModule(reactContext);
      case NativeFileSystemModuleSpec.NAME:
        return new FileSystemModule(reactContext);
      case NativeUtilityModuleSpec.NAME:
        return new UtilityModule(reactContext);
      default:
        return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      Map<String, ReactModuleInfo> infos = new HashMap<>();
      for (String name : NAMES) {
        infos.put(name, new ReactModuleInfo(name, name, false, false, false, true));
      }
      return infos;
    };
  }
}
