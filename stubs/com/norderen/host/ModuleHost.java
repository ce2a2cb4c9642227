package com.norderen.host;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.norderen.NordeRenPackage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for React Native's host, whose JS runtime and JNI don't run on the JVM: it makes one
 * module through the package on a BridgeReactContext, and records what the module emits in place
 * of the C++ event emitter.
 */
public class ModuleHost {
  public final BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
  public final NativeModule module;
  public volatile BiConsumer<String, ReadableMap> listener = (name, value) -> {};
  public final List<Object[]> events = new CopyOnWriteArrayList<>();

  public ModuleHost(String name) throws ReflectiveOperationException {
    module = new NordeRenPackage().getModule(name, context);
    CxxCallbackImpl emitter = mock(CxxCallbackImpl.class);
    doAnswer(call -> {
      events.add(call.getArguments());
      listener.accept(call.getArgument(0), call.getArgument(1));
      return null;
    }).when(emitter).invoke(any(Object[].class));
    Field field = BaseJavaModule.class.getDeclaredField("mEventEmitterCallback");
    field.setAccessible(true);
    field.set(module, emitter);
  }

  /** Waits up to ten seconds for an event of that name whose map matches. */
  public void await(String name, Predicate<ReadableMap> match) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      if (events.stream().anyMatch(event -> event[0].equals(name) && match.test((ReadableMap) event[1]))) {
        return;
      }
    }
    throw new AssertionError("no " + name + " event");
  }

  /** Matches an event map that holds that value under that key. */
  public static Predicate<ReadableMap> has(String key, Object value) {
    return map -> value.equals(map.toHashMap().get(key));
  }
}
