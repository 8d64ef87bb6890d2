/*
 * Checks that MainActivity registers a handler on each of its three channels: an unknown method
 * answers NotImplemented, whereas a channel with no handler would give null.
 */
package com.cytenex.android

import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: the host builds MainActivity, whose engine then answers on its three channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun startsAndAnswersOnItsThreeChannels() {
        // setup() runs onCreate, where the engine is made and configured.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

        assertEquals(Reply.NotImplemented, dart.send("com.videostorm/game_overlay", "ping"))
        assertEquals(Reply.NotImplemented, dart.send("com.videostorm.android/install", "ping"))
        assertEquals(Reply.NotImplemented, dart.send("flutter_walle", "ping"))
    }
}
