/*
 * Tests FileSystemModule under Robolectric, with the module taken from ModuleHost and results
 * checked directly or through a mocked promise. Files are written into the app's files folder
 * first, so every path is real on the simulated device.
 */
package com.norderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.norderen.host.ModuleHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileSystemModuleTest {
  private final File folder = RuntimeEnvironment.getApplication().getFilesDir();
  /**
   * One mock serves every call in a test, so each verify looks for its own exact arguments among
   * several calls.
   */
  private final Promise promise = mock(Promise.class);
  private FileSystemModule files;

  @Before
  public void create() throws Exception {
    files = (FileSystemModule) new ModuleHost(NativeFileSystemModuleSpec.NAME).module;
  }

  @Test
  public void tellsWhetherAFileExistsAndItsSize() throws Exception {
    String file = Files.writeString(new File(folder, "note.txt").toPath(), "hello").toString();
    assertTrue(files.exists(file));
    // The five bytes of "hello" give "5".
    assertEquals("5", files.file_size(file));
    assertFalse(files.exists(file + ".missing"));
  }

  @Test
  public void readsTheSizeOfAnImageAndRejectsOtherFiles() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // A 7 by 5 bitmap compressed to PNG is read back from its header alone.
    files.GetImageSize(Files.write(new File(folder, "image.png").toPath(), png.toByteArray()).toString(), promise);
    verify(promise).resolve(JavaOnlyMap.of("width", 7.0, "height", 5.0));
    String text = Files.writeString(new File(folder, "text.png").toPath(), "text").toString();
    // A text file named .png still fails, since only its content is decoded.
    files.GetImageSize(text, promise);
    verify(promise).reject("E_IMAGE", "not a readable image: " + text);
  }

  @Test
  public void givesTheDownloadsAndAppFolders() {
    files.GetWindowsKnownFolderDownloads(promise);
    // getPath matches getAbsolutePath here because the downloads folder is already absolute.
    verify(promise).resolve(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
    assertEquals(folder.getPath(), files.GetWindowsAppLocalFolder());
  }

  @Test
  public void showsAFileInAViewer() {
    files.ShowInFileExplorer("file:///sdcard/a.pdf");
    // Robolectric records started activities instead of running them, so the intent can be read
    // back although no viewer exists.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("file:///sdcard/a.pdf", started.getDataString());
  }
}
