/*
 * Sends installApk on the install channel and reads back both the reply and the activity
 * Robolectric recorded as started. An existing file in the cache folder is handed out as a content
 * URI under the app's FileProvider authority. The failing cases answer with a reply and start
 * nothing.
 */
package com.cytenex.android

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The channel com.videostorm.android/install hands an APK to the system installer. */
@RunWith(RobolectricTestRunner::class)
class InstallChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

    private fun install(arguments: Any?) = dart.send("com.videostorm.android/install", "installApk", arguments)

    @Test
    fun installApkStartsTheInstallerWithAContentUriOrAnswersAnError() {
        val apk = File(activity.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals(Reply.Success("success"), install(mapOf("apkPath" to apk.path)))

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.cytenex.android.fileprovider", intent.data!!.authority)
        // Only the file name is checked, since the part before it depends on the provider's path
        // names.
        assertTrue(intent.data!!.path!!.endsWith("/update.apk"))
        assertEquals("application/vnd.android.package-archive", intent.type)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Masking with both flags checks that they are set while allowing others.
        assertEquals(flags, intent.flags and flags)

        // FileProvider keeps the roots it read statically, and each test has other folders: the
        // error paths stay in this test, after the success.
        assertEquals(Reply.Success("error: file not exist"),
            install(mapOf("apkPath" to File(activity.filesDir, "missing.apk").path)))

        // For a file in the data folder itself, only the error prefix is checked.
        val outside = File(activity.dataDir, "outside.apk").apply { writeText("apk") }
        val reply = (install(mapOf("apkPath" to outside.path)) as Reply.Success).value as String
        assertTrue(reply, reply.startsWith("error:"))

        assertEquals(Reply.Error("ARGUMENT_ERROR", "APK path was null", null), install(null))
        // None of the failing calls started an activity; the one started first was already taken
        // above.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
