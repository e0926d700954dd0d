/*
 * Lets JavaScript check whether a file or content URI exists, and copy a local file into the
 * shared Downloads/ClipVault folder through MediaStore. saveFile first creates a MediaStore entry,
 * then streams the source bytes into it, then makes it visible. On API 29 and later it does this
 * by clearing IS_PENDING, and on earlier versions by asking the media scanner to index the file
 * path. Any failure after the entry exists makes it try to delete that entry before rejecting.
 */
package com.alsadex.app

import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream

class GallerySaveModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "GallerySave"

  @ReactMethod
  fun fileExists(uri: String, promise: Promise) {
    try {
      val uriToCheck = Uri.parse(uri)
      // A content URI counts as existing when the query returns at least one row; a null cursor
      // gives false.
      val exists = if (uriToCheck.scheme == "content") {
        reactContext.contentResolver
          .query(uriToCheck, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
          ?.use { cursor -> cursor.moveToFirst() } ?: false
      } else {
        File(uriToCheck.path ?: uri.removePrefix("file://")).exists()
      }
      promise.resolve(exists)
    } catch (_: Exception) {
      // Every error, including permission failures, resolves false instead of rejecting.
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun saveFile(localUri: String, fileName: String, mimeType: String, promise: Promise) {
    // Declared outside try so the catch block can delete an entry that was created before the
    // failure.
    var targetUri: Uri? = null
    try {
      val resolver = reactContext.contentResolver
      val isAudio = mimeType.startsWith("audio/")
      // On API 29 and later rows go into the Downloads collection; before that they go into the
      // generic Files table with an explicit DATA path.
      val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      } else {
        @Suppress("DEPRECATION")
        MediaStore.Files.getContentUri("external")
      }

      val safeFileName = fileName.ifBlank { if (isAudio) "alsadex-audio.mp3" else "alsadex-video.mp4" }
      val legacyDownloadFile = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "ClipVault/$safeFileName",
      )

      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, safeFileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // MediaStore date columns are in seconds, hence the division of milliseconds by 1000.
        put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/ClipVault")
          // IS_PENDING=1 hides the entry from other apps until the copy finishes and it is reset
          // to 0.
          put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
          val directory = legacyDownloadFile.parentFile
            ?: throw IllegalStateException("Downloads directory is unavailable.")
          if (!directory.exists()) directory.mkdirs()
          put(MediaStore.MediaColumns.DATA, legacyDownloadFile.absolutePath)
        }
      }

      // A null insert throws while targetUri is still null, so the catch block has nothing to
      // delete.
      targetUri = resolver.insert(collection, values)
        ?: throw IllegalStateException("Download file could not be created.")

      val source = Uri.parse(localUri)
      val input = when (source.scheme) {
        "content" -> resolver.openInputStream(source)
        else -> FileInputStream(File(source.path ?: localUri.removePrefix("file://")))
      } ?: throw IllegalStateException("Downloaded file could not be opened.")

      // use closes both streams even when the copy throws.
      input.use { inputStream ->
        (resolver.openOutputStream(targetUri)
          ?: throw IllegalStateException("Download output stream could not be opened.")
        ).use { output ->
          inputStream.copyTo(output)
        }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(targetUri, values, null, null)
      } else {
        // Before API 29 both the broadcast and scanFile request indexing; the null callback means
        // the scan result is not awaited.
        reactContext.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(legacyDownloadFile)))
        MediaScannerConnection.scanFile(
          reactContext,
          arrayOf(legacyDownloadFile.absolutePath),
          arrayOf(mimeType),
          null,
        )
      }

      val result = Arguments.createMap().apply {
        // Both URI keys carry the same value, and both path keys carry the same relative path, for
        // example "Download/ClipVault/clip.mp4".
        putString("galleryUri", targetUri.toString())
        putString("downloadUri", targetUri.toString())
        putString("album", "ClipVault")
        putString("fileName", safeFileName)
        putString("mimeType", mimeType)
        putString("downloadPath", "${Environment.DIRECTORY_DOWNLOADS}/ClipVault/$safeFileName")
        putString("path", "${Environment.DIRECTORY_DOWNLOADS}/ClipVault/$safeFileName")
      }
      promise.resolve(result)
    } catch (error: Exception) {
      // Errors from delete are swallowed so the rejection reports the original failure.
      targetUri?.let {
        try {
          reactContext.contentResolver.delete(it, null, null)
        } catch (_: Exception) { }
      }
      promise.reject("DOWNLOAD_SAVE_FAILED", error.message ?: "Failed to save media to Downloads.", error)
    }
  }
}
