/*
 * Writes a small zip, optionally with an APK Signing Block between its entry data and its central
 * directory. It points the app's sourceDir at that file and asks the flutter_walle channel for its
 * channel data, so each test decides exactly which ID-value pairs the block holds.
 */
package com.cytenex.android

import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The channel flutter_walle reads the channel block of the app's own APK. */
@RunWith(RobolectricTestRunner::class)
class WalleChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

    private fun send(method: String) = dart.send("flutter_walle", method)

    private fun buffer(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** An APK-shaped zip whose APK Signing Block, if any, holds [pairs] by ID. */
    private fun useApk(pairs: Map<Int, String>?) {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(1) }
        }.toByteArray()
        // No comment: the end-of-central-directory record is the last 22 bytes.
        val eocd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN)
        // The central directory offset sits at byte 16 of the 22-byte record, that is 6 bytes
        // before the end.
        val centralDirectory = eocd.getInt(zip.size - 6)
        val block = ByteArrayOutputStream()
        if (pairs != null) {
            val entries = pairs.map { (id, value) ->
                val bytes = value.toByteArray()
                // Each pair is a uint64 length counting the ID and value, then the ID and the
                // value: "signature" gives length 13 and 21 bytes in all.
                buffer(12 + bytes.size).putLong(4L + bytes.size).putInt(id).put(bytes).array()
            }
            // The size counts the pairs, the trailing size field and the 16-byte magic, hence the
            // 24, but not the leading size field.
            val size = entries.sumOf { it.size } + 24L
            block.write(buffer(8).putLong(size).array())
            entries.forEach { block.write(it) }
            block.write(buffer(8).putLong(size).array())
            block.write("APK Sig Block 42".toByteArray())
            // The block goes in front of the central directory, so the record's offset moves by
            // the block's size.
            eocd.putInt(zip.size - 6, centralDirectory + block.size())
        }
        val apk = File(activity.filesDir, "base.apk")
        apk.outputStream().use {
            it.write(zip, 0, centralDirectory)
            block.writeTo(it)
            it.write(zip, centralDirectory, zip.size - centralDirectory)
        }
        // The reader takes the APK from applicationInfo.sourceDir.
        activity.applicationContext.applicationInfo.sourceDir = apk.path
    }

    @Test
    fun readsTheChannelBlockOfTheApk() {
        useApk(mapOf(0x7109871a to "signature", 0x71777777 to """{"channel":"huawei","buildtime":"20261201"}"""))
        assertEquals(Reply.Success("huawei"), send("getChannel"))
        assertEquals(Reply.Success(mapOf("channel" to "huawei", "buildtime" to "20261201")), send("getChannelInfo"))
    }

    @Test
    fun answersNullWithoutTheBlockOrThePair() {
        useApk(null)
        assertEquals(Reply.Success(null), send("getChannel"))
        assertEquals(Reply.Success(null), send("getChannelInfo"))
        // A block holding only another ID gives null as well.
        useApk(mapOf(0x7109871a to "signature"))
        assertEquals(Reply.Success(null), send("getChannelInfo"))
    }
}
