package com.norderen;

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
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UtilityModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ComponentName launcher = new ComponentName(app, Activity.class);
  private ModuleHost host;
  private UtilityModule utility;

  /** The host app's part: a launcher activity. */
  @Before
  public void create() throws Exception {
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    packages.addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(launcher, filter);
    host = new ModuleHost(NativeUtilityModuleSpec.NAME);
    utility = (UtilityModule) host.module;
  }

  @Test
  public void showsCancelsAndReportsTapsOnNotifications() throws Exception {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals("greeting", utility.DisplayNotification(JavaOnlyMap.of("id", "greeting", "title", "Hi", "body", "Hello")));
    String id = utility.DisplayNotification(JavaOnlyMap.of("title", "File", "body", "Received"));
    assertEquals(2, shadowOf(manager).size());

    Promise promise = mock(Promise.class);
    utility.CancelNotification("greeting", promise);
    verify(promise).resolve(null);
    assertEquals(1, shadowOf(manager).size());
    assertEquals("Received", shadowOf(manager.getActiveNotifications()[0].getNotification()).getContentText());

    host.context.onNewIntent(null, new Intent());
    assertFalse(host.emitted("OnNotificationEvent"));
    Intent tap = shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
    assertEquals(launcher, tap.getComponent());
    host.context.onNewIntent(null, tap);
    host.await("OnNotificationEvent", event -> id.equals(event.getString("id")) && "press".equals(event.getString("action")));
  }

  @Test
  public void followsTheHostIntoTheForeground() {
    assertFalse(utility.IsAppInForeground());
    host.context.onHostResume(Robolectric.setupActivity(Activity.class));
    assertTrue(utility.IsAppInForeground());

    utility.BringAppInForeground();
    assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
  }

  @Test
  public void readsMouseButtonsFromTheCurrentWindow() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    host.context.onHostResume(activity);
    MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    press.setButtonState(MotionEvent.BUTTON_PRIMARY);
    activity.getWindow().getDecorView().dispatchTouchEvent(press);
    assertTrue(utility.IsMouseButtonDown("left"));
    assertFalse(utility.IsMouseButtonDown("right"));
    assertFalse(utility.IsMouseButtonDown("thumb"));

    activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
    assertFalse(utility.IsMouseButtonDown("left"));
  }

  @Test
  public void tracesToTheLog() {
    utility.Trace("peer joined");
    assertEquals("peer joined", ShadowLog.getLogsForTag(NativeUtilityModuleSpec.NAME).get(0).msg);
  }
}
