/*
 * Declares the native messaging module that JavaScript drives. Calls come in through the abstract
 * methods a subclass implements. Results go back either as return values of the blocking
 * synchronous calls or as named events raised through the protected emit helpers. Each emit helper
 * hands its payload map to the inherited event-emitter callback under a fixed event name, and that
 * name must match the one JavaScript subscribes to.
 */
package com.norderen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeNordeRenSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeNordeRen";

  public NativeNordeRenSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Each helper in this group passes its map unchanged with one fixed event name, so if a string
   * is renamed, JavaScript listeners subscribed to the old name no longer receive that event.
   */
  protected final void emitOnSendText(ReadableMap value) {
    mEventEmitterCallback.invoke("OnSendText", value);
  }

  protected final void emitOnSendFileInfo(ReadableMap value) {
    mEventEmitterCallback.invoke("OnSendFileInfo", value);
  }

  protected final void emitOnSendProgressFile(ReadableMap value) {
    mEventEmitterCallback.invoke("OnSendProgressFile", value);
  }

  protected final void emitOnReceiveText(ReadableMap value) {
    mEventEmitterCallback.invoke("OnReceiveText", value);
  }

  protected final void emitOnReceiveFileInfo(ReadableMap value) {
    mEventEmitterCallback.invoke("OnReceiveFileInfo", value);
  }

  protected final void emitOnReceiveProgressFile(ReadableMap value) {
    mEventEmitterCallback.invoke("OnReceiveProgressFile", value);
  }

  protected final void emitOnChangeMessageStatus(ReadableMap value) {
    mEventEmitterCallback.invoke("OnChangeMessageStatus", value);
  }

  protected final void emitOnPeerAdd(ReadableMap value) {
    mEventEmitterCallback.invoke("OnPeerAdd", value);
  }

  protected final void emitOnPeerUpdate(ReadableMap value) {
    mEventEmitterCallback.invoke("OnPeerUpdate", value);
  }

  protected final void emitOnError(ReadableMap value) {
    mEventEmitterCallback.invoke("OnError", value);
  }

  @ReactMethod
  public abstract void Broadcast();

  @ReactMethod
  public abstract void SetOnline(boolean isOnline);

  /**
   * This is blocking synchronous, so the caller waits until the map is returned, and SendFileInfo
   * works the same way.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap SendText(String to, String content);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap SendFileInfo(String to, String file);

  /**
   * This runs asynchronously with no promise or callback, so any outcome can reach JavaScript only
   * through the emit helpers above.
   */
  @ReactMethod
  public abstract void SendFileRequest(String to, String file, ReadableMap options);

  @ReactMethod
  public abstract void CancelFileTransfer(String id);

  @ReactMethod
  public abstract void UpdateMessageStatus(String messageID, ReadableMap status);

  @ReactMethod
  public abstract void RefreshPeerStatus(ReadableMap peerID);

  @ReactMethod
  public abstract void Start();

  @ReactMethod
  public abstract void Stop();

  /**
   * This is also blocking synchronous, like GetPeerSelf below, so the array or map is built and
   * returned while the JavaScript caller waits.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray GetNICs();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap GetPeerSelf();

  @ReactMethod
  public abstract void SetName(String userName);

  @ReactMethod
  public abstract void AddCandidate(String ip);
}
