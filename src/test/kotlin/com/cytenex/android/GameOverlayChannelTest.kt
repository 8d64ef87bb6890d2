/*
 * Drives MainActivity's overlay handler as Dart would, sending method calls through the engine's
 * messenger. It then checks the views left in the window and the calls recorded in the messenger's
 * invocations. Steps call idle() before checking, so that work posted to the main looper has run.
 * The menu is a Dialog read back with ShadowDialog.getLatestDialog, so a step that must open no
 * menu is proved by the latest dialog staying the earlier one.
 */
package com.cytenex.android

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import io.flutter.embedding.android.FlutterView
import io.flutter.plugin.common.BinaryMessenger.Invocation
import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The channel com.videostorm/game_overlay, as the Dart side calls it, and the views it adds. */
@RunWith(RobolectricTestRunner::class)
class GameOverlayChannelTest {
    private val channel = "com.videostorm/game_overlay"
    /**
     * Each test runs on a new instance and so gets its own activity; setup() runs onCreate, which
     * sets flutterEngine for the !! below.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * The overlay button is added straight to this decor view, as the first test asserts.
     */
    private val decor = activity.window.decorView as ViewGroup

    private fun send(method: String, arguments: Any? = null) = dart.send(channel, method, arguments)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Converts dp to pixels with the activity's display metrics and truncates: at density 2,
     * dp(12) is 24 and dp(52) is 104.
     */
    private fun dp(value: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics).toInt()

    private fun buttons() = descendants(decor).filter { it.javaClass.simpleName == "ButtonView" }

    private fun showButton(): View {
        assertEquals(Reply.Success(true), send("show"))
        idle()
        return buttons().single()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Both times are 0, and the coordinates reach the view unchanged since it gets the event
        // directly.
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A move of (2, 1) between down and up still counts as a tap: openMenu relies on it
        // opening the menu.
        touch(view, MotionEvent.ACTION_MOVE, 102f, 101f)
        touch(view, MotionEvent.ACTION_UP, 102f, 101f)
        idle()
    }

    private fun openMenu(button: View): Dialog {
        tap(button)
        // If the tap closed a menu instead, the latest dialog is that closed one and the test
        // fails here.
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /**
     * Pre-order: each view comes before its children and children come in index order, which fixes
     * the order texts() returns.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group ->
            (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) }
        } ?: emptyList())

    private fun menuViews(dialog: Dialog) = descendants(dialog.window!!.decorView)
    private fun texts(dialog: Dialog) = menuViews(dialog).filterIsInstance<TextView>().map { it.text.toString() }
    private fun item(dialog: Dialog, label: String) =
        menuViews(dialog).filterIsInstance<TextView>().single { it.text == label }.parent as View

    private fun drawnText(view: View): List<String> {
        val drawn = mutableListOf<String>()
        // Records the String of each drawText(String, x, y, paint) call; other overloads and other
        // drawing go unrecorded.
        view.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        })
        return drawn
    }

    @Test
    fun showAddsOneButtonAtTheBottomEndAndHideRemovesItWithItsMenu() {
        val button = showButton()
        val params = button.layoutParams as FrameLayout.LayoutParams
        assertEquals(dp(52), params.width)
        assertEquals(dp(52), params.height)
        assertEquals(Gravity.END or Gravity.BOTTOM, params.gravity)
        assertEquals(dp(12), params.rightMargin)
        assertEquals(dp(12), params.bottomMargin)
        assertEquals(decor, button.parent)
        assertEquals(Reply.Success(true), send("show"))
        assertEquals(1, buttons().size)

        val menu = openMenu(button)
        // Hide also dismisses the open menu, besides removing the button.
        assertEquals(Reply.Success(true), send("hide"))
        idle()
        assertTrue(buttons().isEmpty())
        assertFalse(menu.isShowing)
        // Tapping the removed button opens no dialog, so the latest one is still the dismissed
        // menu.
        tap(button)
        assertEquals(menu, ShadowDialog.getLatestDialog())

        assertTrue(openMenu(showButton()).isShowing)
    }

    @Test
    fun tapTogglesTheMenuAndDragMovesTheButtonInsideItsParent() {
        val button = showButton()
        val menu = openMenu(button)
        tap(button)
        assertFalse(menu.isShowing)

        val params = button.layoutParams as FrameLayout.LayoutParams
        val start = dp(12)
        // Margins count from the right and bottom, and offsets count from the down point: moving
        // 100 left and up raises both by 100, and (130, 240) is 70 left and 60 up of (200, 300).
        touch(button, MotionEvent.ACTION_DOWN, 200f, 300f)
        touch(button, MotionEvent.ACTION_MOVE, 100f, 200f)
        assertEquals(start + 100, params.rightMargin)
        assertEquals(start + 100, params.bottomMargin)
        touch(button, MotionEvent.ACTION_MOVE, 130f, 240f)
        assertEquals(start + 70, params.rightMargin)
        assertEquals(start + 60, params.bottomMargin)
        // Far moves clamp the margins between 0 and the parent's size less the button's, keeping
        // the button inside the decor view.
        touch(button, MotionEvent.ACTION_MOVE, 2000f, 3000f)
        assertEquals(0, params.rightMargin)
        assertEquals(0, params.bottomMargin)
        touch(button, MotionEvent.ACTION_MOVE, -3000f, -3000f)
        assertEquals(decor.width - button.width, params.rightMargin)
        assertEquals(decor.height - button.height, params.bottomMargin)
        touch(button, MotionEvent.ACTION_UP, -3000f, -3000f)
        idle()
        assertEquals(menu, ShadowDialog.getLatestDialog())
    }

    @Test
    fun menuShowsTitleCloseButtonFiveItemsAndPortraitHint() {
        val menu = openMenu(showButton())
        val views = menuViews(menu)
        // The title is drawn by its own view, not held in a TextView, so texts() leaves it out.
        assertEquals(listOf("游戏控制台"), drawnText(views.single { it.javaClass.simpleName == "GradientTitleView" }))
        assertEquals(1, views.count { it.javaClass.simpleName == "CloseButtonView" })
        assertEquals(listOf("充值", "转换", "提现", "重载", "退出", "游戏内菜单 · 随时操作"), texts(menu))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeMenuHasNoHint() {
        assertEquals(listOf("充值", "转换", "提现", "重载", "退出"), texts(openMenu(showButton())))
    }

    @Test
    fun closeButtonScrimAndBackEachCloseTheMenu() {
        val button = showButton()
        var menu = openMenu(button)
        menuViews(menu).single { it.javaClass.simpleName == "CloseButtonView" }.performClick()
        idle()
        assertFalse(menu.isShowing)

        val previous = menu
        menu = openMenu(button)
        assertNotSame(previous, menu)
        // The first child of the menu's root is the scrim this test clicks.
        val root = menu.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        root.getChildAt(0).performClick()
        idle()
        assertFalse(menu.isShowing)

        menu = openMenu(button)
        menu.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        menu.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertFalse(menu.isShowing)
        assertTrue(openMenu(button).isShowing)
    }

    @Test
    fun menuItemsCloseTheMenuAndCallDart() {
        val button = showButton()
        // The first three labels navigate to a route passed as the argument; reload and exit carry
        // none.
        val expected = listOf(
            "充值" to Invocation(channel, "navigate", "/my/recharge"),
            "转换" to Invocation(channel, "navigate", "/my/moneyconvert"),
            "提现" to Invocation(channel, "navigate", "/my/newcashpage"),
            "重载" to Invocation(channel, "reload", null),
            "退出" to Invocation(channel, "exit", null),
        )
        for ((label, invocation) in expected) {
            val menu = openMenu(button)
            item(menu, label).performClick()
            idle()
            assertFalse(label, menu.isShowing)
            assertEquals(invocation, dart.invocations.last())
        }
        // These five calls are all that reached Dart, in order: opening and closing the menu sends
        // nothing.
        assertEquals(expected.map { it.second }, dart.invocations)
    }

    @Test
    fun setWebViewVisibilityHidesAndRestoresEveryWebView() {
        val flutterView = descendants(decor).filterIsInstance<FlutterView>().single()
        val webViews = listOf(WebView(activity), WebView(activity))
        webViews.forEach { flutterView.addView(it) }

        assertEquals(Reply.Success(true), send("setWebViewVisibility", mapOf("visible" to false)))
        assertTrue(webViews.all { it.visibility == View.GONE })
        assertEquals(Reply.Success(true), send("setWebViewVisibility", mapOf("visible" to true)))
        assertTrue(webViews.all { it.visibility == View.VISIBLE })
        // Hidden again so the call with no argument is seen to restore them: a missing visible
        // counts as true.
        send("setWebViewVisibility", mapOf("visible" to false))
        assertEquals(Reply.Success(true), send("setWebViewVisibility"))
        assertTrue(webViews.all { it.visibility == View.VISIBLE })
    }

    @Test
    fun dumpWebViewStateLogsWebSurfaceAndFlutterViews() {
        val flutterView = descendants(decor).filterIsInstance<FlutterView>().single()
        flutterView.addView(WebView(activity))
        flutterView.addView(SurfaceView(activity))
        assertEquals(Reply.Success(true), send("dumpWebViewState"))

        val log = ShadowLog.getLogsForTag("PVDiag").map { it.msg }
        for (name in listOf(WebView::class.java.name, SurfaceView::class.java.name, FlutterView::class.java.name)) {
            // Each view's entry starts with a line ending in the box corner and its class name;
            // the next line gives its visibility.
            val at = log.indexOfFirst { it.endsWith("┌─ $name") }
            assertTrue(name, at >= 0)
            assertTrue(log[at + 1].endsWith("visibility=VISIBLE"))
            assertTrue(log.subList(at, log.size).any { it.contains("size=") })
        }
        val webView = log.indexOfFirst { it.endsWith("┌─ android.webkit.WebView") }
        val chain = log.subList(webView, log.size).first { it.contains("parentChain=") }
        // The chain uses simple names, starting at the WebView's parent.
        assertTrue(chain, chain.contains("parentChain=FlutterView → FrameLayout"))
    }

    @Test
    fun forceRepaintInvalidatesFlutterViewsAndPostsALayoutRequest() {
        assertEquals(Reply.Success(true), send("forceRepaint"))
        val log = { ShadowLog.getLogsForTag("PVDiag").map { it.msg } }
        assertTrue(log().contains("forceRepaint: invalidated ${FlutterView::class.java.name}"))
        // The layout request is posted, not run at once: its line appears only after idle().
        assertFalse(log().contains("forceRepaint: requestLayout posted"))
        idle()
        assertTrue(log().contains("forceRepaint: requestLayout posted"))
    }
}
