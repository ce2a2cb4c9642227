/*
 * Keeps string key-value pairs in SQLite databases held open by name. createDatabase opens or
 * creates the file and its items table and must come first; getItem, setItem and removeItem then
 * act on the open handle, and removeDatabase closes it and deletes the file. Calls naming a
 * database that is not open do nothing, and getItem returns null for them.
 */
package com.norderen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named key-value databases, each a SQLite file with one table of key and value.
 */
public class StorageModule extends NativeStorageModuleSpec {
  private final Map<String, SQLiteDatabase> databases = new ConcurrentHashMap<>();

  public StorageModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void createDatabase(String databaseName, String location) {
    // A null or empty location puts the file in the app's standard database folder; otherwise it
    // goes inside the location folder.
    File file = location == null || location.isEmpty()
        ? getReactApplicationContext().getDatabasePath(databaseName)
        : new File(location, databaseName);
    file.getParentFile().mkdirs();
    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
    database.execSQL("CREATE TABLE IF NOT EXISTS items (key TEXT PRIMARY KEY NOT NULL, value TEXT)");
    // Creating a name again replaces the held handle and closes the old one.
    SQLiteDatabase old = databases.put(databaseName, database);
    if (old != null) {
      old.close();
    }
  }

  @Override
  public void removeDatabase(String databaseName) {
    SQLiteDatabase database = databases.remove(databaseName);
    if (database != null) {
      database.close();
      // deleteDatabase also removes the journal files SQLite keeps beside the database.
      SQLiteDatabase.deleteDatabase(new File(database.getPath()));
    }
  }

  @Override
  public String getItem(String databaseName, String key) {
    SQLiteDatabase database = databases.get(databaseName);
    if (database == null) {
      return null;
    }
    try (Cursor cursor = database.rawQuery("SELECT value FROM items WHERE key = ?", new String[] {key})) {
      // A missing key and a key stored with a null value both read as null.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  @Override
  public void setItem(String databaseName, String key, String value) {
    SQLiteDatabase database = databases.get(databaseName);
    if (database != null) {
      // key is the primary key, so INSERT OR REPLACE overwrites an existing value.
      database.execSQL("INSERT OR REPLACE INTO items (key, value) VALUES (?, ?)", new Object[] {key, value});
    }
  }

  @Override
  public void removeItem(String databaseName, String key) {
    SQLiteDatabase database = databases.get(databaseName);
    if (database != null) {
      database.delete("items", "key = ?", new String[] {key});
    }
  }
}
