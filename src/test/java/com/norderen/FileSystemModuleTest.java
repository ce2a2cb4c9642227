package com.norderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.norderen.host.ModuleHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileSystemModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Promise promise = mock(Promise.class);
  private FileSystemModule files;

  @Before
  public void create() throws Exception {
    files = (FileSystemModule) new ModuleHost(NativeFileSystemModuleSpec.NAME).module;
  }

  @Test
  public void tellsWhetherAFileExistsAndItsSize() throws Exception {
    File file = new File(app.getFilesDir(), "note.txt");
    Files.writeString(file.toPath(), "hello");
    assertTrue(files.exists(file.getPath()));
    assertEquals("5", files.file_size(file.getPath()));
    assertFalse(files.exists(file.getPath() + ".missing"));
  }

  @Test
  public void readsTheSizeOfAnImageAndRejectsOtherFiles() throws Exception {
    File image = new File(app.getFilesDir(), "image.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    files.GetImageSize(image.getPath(), promise);
    ArgumentCaptor<ReadableMap> size = ArgumentCaptor.forClass(ReadableMap.class);
    verify(promise).resolve(size.capture());
    assertEquals(7, size.getValue().getInt("width"));
    assertEquals(5, size.getValue().getInt("height"));

    File text = new File(app.getFilesDir(), "text.png");
    Files.writeString(text.toPath(), "not an image");
    files.GetImageSize(text.getPath(), promise);
    verify(promise).reject(eq("E_IMAGE"), anyString());
  }

  @Test
  public void givesTheDownloadsAndAppFolders() {
    files.GetWindowsKnownFolderDownloads(promise);
    verify(promise).resolve(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    assertEquals(app.getFilesDir().getAbsolutePath(), files.GetWindowsAppLocalFolder());
  }

  @Test
  public void showsAFileInAViewer() {
    files.ShowInFileExplorer("file:///sdcard/Download/report.pdf");
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("file:///sdcard/Download/report.pdf", started.getDataString());
    assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
