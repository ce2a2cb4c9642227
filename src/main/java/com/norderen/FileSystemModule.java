/*
 * Answers JS's file questions: whether a path exists, its length in bytes as a decimal string, an
 * image's pixel size read from its header alone, the public downloads folder and the app's private
 * files folder. It also opens a URI in whatever activity views it. Each method stands alone and
 * keeps no state beyond the React context.
 */
package com.norderen;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

/**
 * Files and folders. The Windows folder names are the spec's, shared with a desktop build; on
 * Android they are their counterparts.
 */
public class FileSystemModule extends NativeFileSystemModuleSpec {
  public FileSystemModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public boolean exists(String path) {
    return new File(path).exists();
  }

  @Override
  public String file_size(String path) {
    // File.length gives 0 for a missing path, so a missing file reads as "0" rather than failing.
    return String.valueOf(new File(path).length());
  }

  @Override
  public void GetImageSize(String path, Promise promise) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the header is parsed, so no pixels are allocated; when the file is not a decodable
    // image both sizes stay -1, which the check below turns into a rejection.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      promise.reject("E_IMAGE", "not a readable image: " + path);
      return;
    }
    WritableMap size = Arguments.createMap();
    size.putInt("width", options.outWidth);
    size.putInt("height", options.outHeight);
    promise.resolve(size);
  }

  @Override
  public void GetWindowsKnownFolderDownloads(Promise promise) {
    promise.resolve(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
  }

  @Override
  public String GetWindowsAppLocalFolder() {
    return getReactApplicationContext().getFilesDir().getAbsolutePath();
  }

  @Override
  public void ShowInFileExplorer(String fileUri) {
    // NEW_TASK is needed because the start comes from the application context rather than an
    // activity; the read grant lets the viewer open a content URI.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUri))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    getReactApplicationContext().startActivity(intent);
  }
}
