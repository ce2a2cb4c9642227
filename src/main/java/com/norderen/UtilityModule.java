/*
 * Gives JS notifications, foreground control, mouse button state and log traces. A notification
 * carries its id as its tag and as an extra on the launch intent it opens, so a press that reaches
 * onNewIntent is emitted as a press event with that id. Mouse buttons are tracked by wrapping the
 * current window's callback on each resume, so every dispatched motion event updates buttonState
 * before the original callback handles it. The constructor registers the module for activity and
 * lifecycle events, which both paths rely on.
 */
package com.norderen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;

/**
 * Notifications, the app's place in the foreground, mouse buttons and log traces.
 */
public class UtilityModule extends NativeUtilityModuleSpec implements ActivityEventListener, LifecycleEventListener {
  private static final String CHANNEL_ID = "norderen";
  private static final String EXTRA_NOTIFICATION_ID = "com.norderen.notificationId";
  /**
   * Every notification shares this number and is told apart by its tag, so CancelNotification must
   * pass the same tag and number.
   */
  private static final int NOTIFICATION_ID = 0;
  private static final Map<String, Integer> BUTTONS = Map.of(
      "left", MotionEvent.BUTTON_PRIMARY, "right", MotionEvent.BUTTON_SECONDARY, "middle", MotionEvent.BUTTON_TERTIARY);
  /**
   * Written from the window's event dispatch and read by IsMouseButtonDown, possibly on another
   * thread.
   */
  private volatile int buttonState;
  /**
   * The window last wrapped, so resuming the same window does not wrap it again.
   */
  private Window window;

  public UtilityModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(this);
    reactContext.addLifecycleEventListener(this);
  }

  /** Posts under the id as tag. */
  @Override
  public String DisplayNotification(ReadableMap options) {
    ReactApplicationContext context = getReactApplicationContext();
    // Without an id a random one is made and returned, so the caller can cancel it later.
    String id = options.hasKey("id") ? options.getString("id") : UUID.randomUUID().toString();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    Notification.Builder builder = new Notification.Builder(context);
    // From Android 8 a notification needs a channel; creating an existing channel again does not
    // fail.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
      builder.setChannelId(CHANNEL_ID);
    }
    Intent open = launchIntent().putExtra(EXTRA_NOTIFICATION_ID, id);
    // The id's hash as request code gives each notification its own pending intent, so
    // FLAG_UPDATE_CURRENT does not overwrite another notification's extra.
    builder.setContentTitle(options.getString("title"))
        .setContentText(options.getString("body"))
        .setSmallIcon(context.getApplicationInfo().icon)
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // Posting an id that is already shown replaces that notification.
    manager.notify(id, NOTIFICATION_ID, builder.build());
    return id;
  }

  @Override
  public void CancelNotification(String id, Promise promise) {
    getReactApplicationContext().getSystemService(NotificationManager.class).cancel(id, NOTIFICATION_ID);
    promise.resolve(null);
  }

  @Override
  public boolean IsAppInForeground() {
    // Any state but RESUMED, including after a pause, reads as not in the foreground.
    return getReactApplicationContext().getLifecycleState() == LifecycleState.RESUMED;
  }

  @Override
  public void BringAppInForeground() {
    getReactApplicationContext().startActivity(launchIntent());
  }

  @Override
  public boolean IsMouseButtonDown(String button) {
    Integer mask = BUTTONS.get(button);
    // An unknown button name gives false; e.g. a state of 3 (primary and secondary) makes left and
    // right true and middle false.
    return mask != null && (buttonState & mask) != 0;
  }

  @Override
  public void Trace(String message) {
    Log.i(NAME, message);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Only intents built by DisplayNotification carry the extra; other new intents are ignored.
    String id = intent.getStringExtra(EXTRA_NOTIFICATION_ID);
    if (id != null) {
      WritableMap event = Arguments.createMap();
      event.putString("id", id);
      event.putString("action", "press");
      emitOnNotificationEvent(event);
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

  /** Watches the buttons of the motion events dispatched to the current activity's window. */
  @Override
  public void onHostResume() {
    Activity activity = getCurrentActivity();
    // A window already wrapped is skipped, since wrapping again would put a proxy around the
    // proxy.
    if (activity == null || activity.getWindow() == window) {
      return;
    }
    window = activity.getWindow();
    Window.Callback callback = window.getCallback();
    window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
        new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
          // Every callback method is forwarded; any whose first argument is a motion event first
          // records its button state, which stays as last seen until the next such event.
          if (args != null && args[0] instanceof MotionEvent) {
            buttonState = ((MotionEvent) args[0]).getButtonState();
          }
          // The callback captured before wrapping is the one called, so the activity keeps
          // handling every event as before.
          return method.invoke(callback, args);
        }));
  }

  @Override
  public void onHostPause() {}

  @Override
  public void onHostDestroy() {}

  private Intent launchIntent() {
    ReactApplicationContext context = getReactApplicationContext();
    // NEW_TASK is needed because the start comes from a context rather than an activity.
    return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
