/*
 * Checks that saving copies a local audio file byte for byte into a MediaStore Downloads entry
 * under Download/ClipVault. It also checks that a failed copy leaves no entry behind and that
 * fileExists answers for plain paths, file URIs and content URIs.
 */
package com.alsadex.app

import android.net.Uri
import android.provider.MediaStore
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class GallerySaveModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val gallery = hostModule<GallerySaveModule>("GallerySave")
  /**
   * The file is 3000 bytes whose values follow their index, so a truncated or reordered copy fails
   * the array comparison.
   */
  private val clip = File(application.cacheDir, "clip.m4a").apply { writeBytes(ByteArray(3000) { it.toByte() }) }

  @Test
  fun saveFileCopiesIntoDownloadsClipVault() {
    val saved = save("file://${clip.absolutePath}", "clip.m4a").value as ReadableMap

    assertEquals("ClipVault", saved.getString("album"))
    assertEquals("clip.m4a", saved.getString("fileName"))
    assertEquals("audio/mp4", saved.getString("mimeType"))
    assertEquals("Download/ClipVault/clip.m4a", saved.getString("downloadPath"))
    // The module reports one URI under both keys, and reading that URI back through the content
    // resolver must give the source bytes.
    assertEquals(saved.getString("galleryUri"), saved.getString("downloadUri"))
    val galleryUri = saved.getString("galleryUri")!!
    val copy = application.contentResolver.openInputStream(Uri.parse(galleryUri))!!.use { it.readBytes() }
    assertArrayEquals(clip.readBytes(), copy)
    assertEquals(true, exists(galleryUri))
  }

  @Test
  fun blankFileNameGetsTheAudioDefault() {
    // A bare path with no scheme is accepted too. A blank name becomes alsadex-audio.mp3 even
    // though the MIME type given is audio/mp4.
    val saved = save(clip.absolutePath, " ").value as ReadableMap

    assertEquals("alsadex-audio.mp3", saved.getString("fileName"))
  }

  @Test
  fun unreadableSourceRejectsAndLeavesNoRow() {
    val promise = save(File(application.cacheDir, "missing.m4a").absolutePath, "missing.m4a")

    assertEquals("DOWNLOAD_SAVE_FAILED", promise.errorCode)
    val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    // The query over the whole Downloads collection must find no rows, so the failed save may not
    // leave a partial entry.
    application.contentResolver.query(downloads, null, null, null, null)!!.use { assertEquals(0, it.count) }
  }

  @Test
  fun fileExistsForPathsAndUris() {
    assertEquals(true, exists(clip.absolutePath))
    assertEquals(true, exists("file://${clip.absolutePath}"))
    assertEquals(false, exists(File(application.cacheDir, "missing.m4a").absolutePath))
    // A content URI with no row behind it resolves false rather than rejecting.
    assertEquals(false, exists("content://media/external_primary/downloads/404"))
  }

  private fun save(localUri: String, fileName: String) =
    RecordingPromise().also { gallery.saveFile(localUri, fileName, "audio/mp4", it) }

  private fun exists(uri: String) = RecordingPromise().also { gallery.fileExists(uri, it) }.value
}
