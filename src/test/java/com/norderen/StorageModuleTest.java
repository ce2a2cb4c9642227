/*
 * Checks StorageModule through a host-built instance: values written to a named database are still
 * there for a second instance once it creates the same database, and calls against a database that
 * was never created neither throw nor return data.
 */
package com.norderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norderen.host.ModuleHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageModuleTest {
  private static StorageModule storage() throws Exception {
    return (StorageModule) new ModuleHost(NativeStorageModuleSpec.NAME).module;
  }

  @Test
  public void keepsValuesOnDiskUntilTheDatabaseIsRemoved() throws Exception {
    StorageModule storage = storage();
    storage.createDatabase("settings", "");
    storage.setItem("settings", "theme", "dark");
    storage.setItem("settings", "theme", "light");
    storage.setItem("settings", "user", "ada");
    storage.setItem("settings", "token", "x");
    storage.removeItem("settings", "token");

    // A fresh instance has only the file on disk to read from, so the overwrite of theme and the
    // removal of token must already be stored there.
    StorageModule again = storage();
    again.createDatabase("settings", "");
    assertEquals("light", again.getItem("settings", "theme"));
    assertEquals("ada", again.getItem("settings", "user"));
    assertNull(again.getItem("settings", "token"));

    File file = RuntimeEnvironment.getApplication().getDatabasePath("settings");
    again.removeDatabase("settings");
    assertFalse(file.exists());
    // After removeDatabase, a read on that name gives null instead of throwing.
    assertNull(again.getItem("settings", "theme"));
  }

  @Test
  public void ignoresADatabaseThatWasNotCreated() throws Exception {
    StorageModule storage = storage();
    // No createDatabase runs for "missing", so each of these calls must return quietly for the
    // test to reach its assertion.
    storage.setItem("missing", "key", "value");
    storage.removeItem("missing", "key");
    storage.removeDatabase("missing");
    assertNull(storage.getItem("missing", "key"));
  }
}
