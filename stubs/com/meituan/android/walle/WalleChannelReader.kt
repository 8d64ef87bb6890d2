// Replacement for Walle's channel reader (com.meituan.android.walle:library is served by no registry
// here), written from its callers: it reads the channel JSON that the app's own APK carries in its
// APK Signing Block, under the ID 0x71777777.
package com.meituan.android.walle

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ChannelInfo(val channel: String?, val extraInfo: Map<String, String>?)

object WalleChannelReader {
    private const val CHANNEL_ID = 0x71777777
    private const val CHANNEL_KEY = "channel"
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val EOCD_SIZE = 22
    private val MAGIC = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    fun getChannel(context: Context): String? = getChannelInfo(context)?.channel

    fun getChannelInfo(context: Context): ChannelInfo? {
        val apk = File(context.applicationInfo.sourceDir ?: return null)
        val json = try {
            JSONObject(readChannelBlock(apk) ?: return null)
        } catch (e: JSONException) {
            return null
        }
        val extraInfo = mutableMapOf<String, String>()
        for (key in json.keys()) if (key != CHANNEL_KEY) extraInfo[key] = json.getString(key)
        return ChannelInfo(json.optString(CHANNEL_KEY, null), extraInfo)
    }

    /** The UTF-8 value of the pair CHANNEL_ID in the APK Signing Block, or null. */
    private fun readChannelBlock(apk: File): String? {
        if (!apk.isFile) return null
        RandomAccessFile(apk, "r").use { file ->
            val centralDirectory = centralDirectoryOffset(file) ?: return null
            // The block ends with its size (which leaves out the leading size field) and the magic.
            if (centralDirectory < 24) return null
            val footer = read(file, centralDirectory - 24, 24)
            if (!footer.array().copyOfRange(8, 24).contentEquals(MAGIC)) return null
            val blockSize = footer.getLong(0)
            val blockStart = centralDirectory - blockSize - 8
            if (blockSize < 24 || blockStart < 0) return null
            // ID-value pairs, each a uint64 length, then a uint32 ID and the value.
            val pairs = read(file, blockStart + 8, (blockSize - 24).toInt())
            while (pairs.remaining() >= 12) {
                val length = pairs.long
                if (length < 4 || length > pairs.remaining()) return null
                val id = pairs.int
                val value = ByteArray((length - 4).toInt()).also { pairs.get(it) }
                if (id == CHANNEL_ID) return String(value, Charsets.UTF_8)
            }
            return null
        }
    }

    /** The offset the end-of-central-directory record gives, found past a comment of up to 65535 bytes. */
    private fun centralDirectoryOffset(file: RandomAccessFile): Long? {
        val length = file.length()
        if (length < EOCD_SIZE) return null
        val tailSize = minOf(length, EOCD_SIZE + 0xFFFFL).toInt()
        val tail = read(file, length - tailSize, tailSize)
        for (i in tailSize - EOCD_SIZE downTo 0) {
            val commentLength = tail.getShort(i + 20).toInt() and 0xFFFF
            if (tail.getInt(i) == EOCD_SIGNATURE && commentLength == tailSize - EOCD_SIZE - i) {
                return tail.getInt(i + 16).toLong() and 0xFFFFFFFFL
            }
        }
        return null
    }

    private fun read(file: RandomAccessFile, offset: Long, size: Int): ByteBuffer {
        val bytes = ByteArray(size)
        file.seek(offset)
        file.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }
}
