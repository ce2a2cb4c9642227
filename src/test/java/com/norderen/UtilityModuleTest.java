/*
 * Drives UtilityModule under Robolectric: the notifications it posts and cancels, the tap events
 * they lead to, whether it sees the host activity as resumed, which mouse buttons it reads from
 * touches on that activity's window, and its logging. A fresh ModuleHost before each test supplies
 * the module and the context it runs on, and records what the module emits. Tests call module
 * methods directly, then feed lifecycle callbacks and intents through host.context and check
 * events, the notification manager, started activities and the log.
 */
package com.norderen;

import static com.norderen.host.ModuleHost.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.norderen.host.ModuleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilityModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * BringAppInForeground must start this component, which is found through the MAIN and LAUNCHER
   * filter that create registers.
   */
  private final ComponentName launcher = new ComponentName(app, Activity.class);
  private ModuleHost host;
  private UtilityModule utility;

  /** The host app's part: its launcher activity. */
  @Before
  public void create() throws Exception {
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    // The shadow package manager knows no activity until told, so without these two lines a query
    // for the launcher would find nothing.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    host = new ModuleHost(NativeUtilityModuleSpec.NAME);
    utility = (UtilityModule) host.module;
  }

  @Test
  public void showsCancelsAndReportsTapsOnNotifications() throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // An id given in the map comes back unchanged; without one the module picks its own, and that
    // id is kept to match the later tap event.
    assertEquals("a", utility.DisplayNotification(JavaOnlyMap.of("id", "a", "title", "Hi", "body", "Hello")));
    String id = utility.DisplayNotification(JavaOnlyMap.of("title", "File", "body", "Received"));
    Promise promise = mock(Promise.class);
    // Only "a" is cancelled: the promise resolves with null and the second notification stays
    // active, which is why one remains.
    utility.CancelNotification("a", promise);
    verify(promise).resolve(null);
    assertEquals(1, manager.getActiveNotifications().length);

    // A plain intent with no notification data must emit no event at all.
    host.context.onNewIntent(null, new Intent());
    assertTrue(host.events.isEmpty());
    // Replaying the intent saved in the remaining notification's content PendingIntent counts as a
    // tap; await polls for up to ten seconds, so the press event may arrive later than this call.
    host.context.onNewIntent(null, shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent());
    host.await("OnNotificationEvent", has("id", id).and(has("action", "press")));
  }

  @Test
  public void followsTheHostIntoTheForegroundAndReadsItsMouseButtons() {
    // No activity has been resumed on this host yet, so the app is not in the foreground.
    assertFalse(utility.IsAppInForeground());
    Activity activity = Robolectric.setupActivity(Activity.class);
    host.context.onHostResume(activity);
    assertTrue(utility.IsAppInForeground());
    utility.BringAppInForeground();
    assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

    View window = activity.getWindow().getDecorView();
    // The touch goes to the activity's decor view, not to the module, so the module can only see
    // the primary button state by watching that window.
    MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    press.setButtonState(MotionEvent.BUTTON_PRIMARY);
    window.dispatchTouchEvent(press);
    assertTrue(utility.IsMouseButtonDown("left"));
    assertFalse(utility.IsMouseButtonDown("right"));
    // This ACTION_UP carries no button state, and once it is dispatched left reads as released.
    window.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
    assertFalse(utility.IsMouseButtonDown("left"));
  }

  @Test
  public void tracesToTheLog() {
    utility.Trace("joined");
    // Trace logs with the spec's NAME as tag, and this message is the first entry ShadowLog holds
    // for that tag.
    assertEquals("joined", ShadowLog.getLogsForTag(NativeUtilityModuleSpec.NAME).get(0).msg);
  }
}
