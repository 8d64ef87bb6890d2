/*
 * Puts a draggable round button over the host Activity's content and, when it is tapped, opens a
 * full-screen translucent Dialog holding a five-item game menu whose choices are sent back over a
 * Flutter MethodChannel. show attaches the button to the decor view, and the button's touch
 * handler either moves it or calls toggleMenu. showMenu builds the view tree through
 * buildMenuContent and buildMenuItem, which use the custom-drawn views and the rounded background
 * declared below. State lives in three fields: a weak Activity reference, the attached button and
 * the open dialog. The non-null button and dialog fields guard show and showMenu against being
 * repeated.
 */
package com.cytenex.android

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import io.flutter.plugin.common.MethodChannel

import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * The channel is the only way out of this class: each menu choice becomes an invokeMethod call
 * named after its action.
 */
class GameOverlayButton(private val channel: MethodChannel) {

    companion object {
        private const val TAG = "GameOverlay"
    }

    /**
     * Held weakly so a closed Activity is not kept alive by the overlay; toggleMenu silently does
     * nothing once it has been cleared.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Non-null exactly while the button is attached, which lets show return early instead of
     * adding a second button.
     */
    private var buttonView: View? = null
    /**
     * Cleared both by hideMenu and by the dialog's dismiss listener, so a back-press or scrim tap
     * also resets it and the next tap opens a fresh dialog.
     */
    private var menuDialog: Dialog? = null

    // ── 對外 API ────────────────────────────────────────────

    fun show(activity: Activity) {
        // A repeated show is a no-op, even with a different Activity, until hide has been called.
        if (buttonView != null) return
        activityRef = WeakReference(activity)
        // The button is placed with FrameLayout gravity and margins, so a decor view of any other
        // type means nothing is shown; activityRef is still set in that case.
        val decorView = activity.window.decorView as? FrameLayout ?: return

        // At a density of 2.0 this gives a 104 px square button, placed 24 px from the right and
        // bottom edges.
        val btnSizePx = dp(52, activity)
        val marginPx = dp(12, activity)

        val btn = ButtonView(activity)
        val lp = FrameLayout.LayoutParams(btnSizePx, btnSizePx).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            rightMargin = marginPx
            bottomMargin = marginPx
        }
        // Adding to the decor view draws the button above the Activity's own content view.
        decorView.addView(btn, lp)
        buttonView = btn
    }

    /**
     * The menu is dismissed first so no dialog outlives the button; the Activity argument is not
     * used.
     */
    fun hide(activity: Activity) {
        hideMenu()
        // Removal goes through the view's current parent, so it works wherever the button ended
        // up.
        buttonView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        buttonView = null
        activityRef = null
    }

    // ── 菜單顯隱 ─────────────────────────────────────────────

    private fun toggleMenu() {
        // A tap after the Activity is gone does nothing.
        val activity = activityRef?.get() ?: return
        if (menuDialog != null) hideMenu() else showMenu(activity)
    }

    private fun showMenu(activity: Activity) {
        if (menuDialog != null) return
        // A fullscreen translucent theme makes the dialog window cover the screen, so the scrim
        // view can darken everything behind the panel.
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        dialog.setCancelable(true)
        // Outside-touch cancelling is off because the window is full screen; taps on empty space
        // reach the scrim, whose click listener dismisses instead.
        dialog.setCanceledOnTouchOutside(false)
        // This keeps the field in step with dismissals that do not go through hideMenu, such as
        // the back key, which works because the dialog is cancelable.
        dialog.setOnDismissListener { menuDialog = null }

        // dialog.show() 之前 clear FLAG_NOT_FOCUSABLE
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        // The content is built with the dialog passed in, so the scrim and close button can
        // dismiss it directly.
        val content = buildMenuContent(activity, dialog)
        dialog.setContentView(content)
        dialog.show()
        // show 之後再套 layout + immersive
        dialog.window?.apply {
            // Layout and immersive flags are applied after show(), as the comment above says, so
            // they act on the window once it has been created.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Without this, the status and navigation bars would come back while the menu is open.
            applyImmersive(this)
            Log.e(TAG, "Dialog show | windowFocus=${decorView.hasWindowFocus()}")
        }
        // The field is set only after a successful show, so a failure above leaves it null and
        // showMenu can be tried again.
        menuDialog = dialog
    }

    private fun applyImmersive(w: Window) {
        // API 30 and later use WindowInsetsController; older versions fall back to the deprecated
        // systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false)
            w.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or
                     WindowInsets.Type.navigationBars())
                systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // IMMERSIVE_STICKY together with the HIDE flags lets a swipe show the bars briefly,
            // matching BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE on newer versions.
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun hideMenu() {
        menuDialog?.dismiss()
        // This is also set by the dismiss listener; doing it here as well leaves the field null
        // right away, whenever the listener runs.
        menuDialog = null
    }

    /**
     * The menu is closed before the channel call. Only navigate sends an argument, the route; any
     * other action string closes the menu and sends nothing.
     */
    private fun onMenuAction(action: String, route: String? = null) {
        Log.e(TAG, "onMenuAction | action=$action route=$route")
        hideMenu()
        when (action) {
            "navigate" -> channel.invokeMethod("navigate", route)
            "exit"     -> channel.invokeMethod("exit", null)
            "reload"   -> channel.invokeMethod("reload", null)
        }
    }

    // ── 菜單內容 ─────────────────────────────────────────────

    private fun buildMenuContent(ctx: Context, dialog: Dialog): FrameLayout {
        // This subclass only logs the position of each ACTION_DOWN and then dispatches normally.
        val root: FrameLayout = object : FrameLayout(ctx) {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    Log.e(TAG, "dispatchTouchEvent | ACTION_DOWN x=${ev.x.toInt()} y=${ev.y.toInt()}")
                }
                return super.dispatchTouchEvent(ev)
            }
        }

        // 1) 暗化背景，點擊空白關閉
        val scrim = View(ctx).apply {
            setBackgroundColor(Color.parseColor("#99000000"))
            // Only taps that reach the scrim close the menu; the panel is clickable, so taps on it
            // never fall through to this listener.
            setOnClickListener { dialog.dismiss() }
        }
        // The scrim is added first so it is drawn beneath the panel.
        root.addView(scrim, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))

        // 2) 判斷 portrait / landscape
        val isLandscape = ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val dm = ctx.resources.displayMetrics
        val screenW = dm.widthPixels
        val screenH = dm.heightPixels

        // 3) 尺寸：直式偏寬短高，橫式偏窄長高
        val panelW: Int
        val panelH: Int
        // Both panel sizes are fractions of the screen. On a 2400x1080 landscape screen the panel
        // is 1392x842 px; in portrait, at 1080 px wide, it is 907x626 px, because its height is
        // also taken from the width.
        if (isLandscape) {
            panelW = (screenW * 0.58f).toInt()
            panelH = (screenH * 0.78f).toInt()
        } else {
            panelW = (screenW * 0.84f).toInt()
            panelH = (screenW * 0.58f).toInt()
        }

        // 4) Glass-morphism panel：白色半透 + 白色細邊
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val pad = dp(16, ctx)
            setPadding(pad, pad, pad, dp(12, ctx))
            background = RoundRectBg(ctx, Color.parseColor("#14FFFFFF"),
                                     strokeColor = Color.parseColor("#2EFFFFFF"),
                                     radiusDp = 22f)
            // Being clickable makes the panel consume taps, so a touch on its empty areas does not
            // pass through to the scrim and close the menu.
            isClickable = true
        }
        // Fixed pixel sizes centered in the root; the padding and children must fit inside these
        // bounds.
        root.addView(panel, FrameLayout.LayoutParams(panelW, panelH, Gravity.CENTER))

        // 5) 標題 row: 漸變字 + 關閉按鈕
        val titleRow = FrameLayout(ctx)
        panel.addView(titleRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The title view measures itself from its text, so WRAP_CONTENT gives it exactly the
        // text's width and line height.
        val titleView = GradientTitleView(ctx, "游戏控制台", 18f)
        titleRow.addView(titleView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.CENTER_VERTICAL))
        // Dismissing the dialog directly also clears menuDialog through the dismiss listener.
        val closeBtn = CloseButtonView(ctx, onClick = { dialog.dismiss() })
        titleRow.addView(closeBtn, FrameLayout.LayoutParams(dp(32, ctx), dp(32, ctx),
            Gravity.END or Gravity.CENTER_VERTICAL))

        // 6) 分隔
        panel.addView(View(ctx), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(if (isLandscape) 8 else 12, ctx)))

        // 7) 圖示項 row
        val itemsRow = LinearLayout(ctx).apply {
            // row 本身是水平的
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // A height of 0 with weight 1 lets the icon row take all the vertical space the title,
        // spacer and hint leave in the fixed-height panel.
        panel.addView(itemsRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // 8) 5 個圖示定義
        val defs = listOf(
            MenuDef("¥", "充值", "#FF7A59", "#FF9F4D", "navigate", "/my/recharge"),
            MenuDef("⇄", "转换", "#00C2FF", "#3AE374", "navigate", "/my/moneyconvert"),
            MenuDef("↑", "提现", "#FFC857", "#FFE28A", "navigate", "/my/newcashpage"),
            MenuDef("↻", "重载", "#6A8DFF", "#9EA7FF", "reload"),
            MenuDef("←", "退出", "#FF6B6B", "#FF8E8E", "exit"),
        )
        // Each item has width 0 and weight 1, so the five items split the row width equally; a 907
        // px row minus 2x16 dp of padding is divided into five columns.
        for (def in defs) {
            val item = buildMenuItem(
                ctx = ctx,
                def = def
            )
            itemsRow.addView(item, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f))
        }

        // 9) 底部提示（直式才顯示）
        if (!isLandscape) {
            // In landscape the hint and its spacer are left out so the taller items still fit.
            panel.addView(View(ctx), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6, ctx)))
            val hint = TextView(ctx).apply {
                text = "游戏内菜单 · 随时操作"
                textSize = 12f
                setTextColor(Color.parseColor("#B3FFFFFF"))
                gravity = Gravity.CENTER
                background = RoundRectBg(ctx, bg = Color.parseColor("#1FFFFFFF"),
                                         strokeColor = null, radiusDp = 14f)
                val padH = dp(12, ctx); val padV = dp(6, ctx)
                setPadding(padH, padV, padH, padV)
            }
            panel.addView(hint, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER_HORIZONTAL })
        }

        return root
    }

    /** icon 在上、text 在下（垂直排列） */
    private fun buildMenuItem(ctx: Context, def: MenuDef): LinearLayout {
        // Any tap on the column, whether on the icon, the gap or the label, triggers its action,
        // because the children do not handle clicks themselves.
        val item = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setOnClickListener {
                Log.e(TAG, "onClick | label=${def.label} action=${def.action}")
                onMenuAction(def.action, def.route)
            }
        }
        // 圖示：用自繪 IconView
        val iconView = IconView(ctx, def.icon, Color.parseColor(def.c1), Color.parseColor(def.c2))
        // A fixed 44 dp square; IconView's glyph size and corner radius follow from this.
        item.addView(iconView, LinearLayout.LayoutParams(dp(44, ctx), dp(44, ctx)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        // gap
        item.addView(View(ctx), LinearLayout.LayoutParams(1, dp(6, ctx)))

        // 文字
        val tv = TextView(ctx).apply {
            text = def.label
            textSize = 11f
            setTextColor(Color.parseColor("#B3FFFFFF"))
            gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
        }
        item.addView(tv,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { gravity = Gravity.CENTER_HORIZONTAL })

        return item
    }

    /**
     * Colors are kept as hex strings and parsed when an item is built; route is null for actions
     * that send no argument.
     */
    private data class MenuDef(val icon: String, val label: String, val c1: String, val c2: String, val action: String, val route: String? = null)

    // ── 單位換算 ─────────────────────────────────────────────

    private fun dp(dp: Int, ctx: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * Float version of dp, used where sub-pixel values matter, such as stroke widths and dot
     * radii; dp truncates to Int, so 52 dp at 2.75 density gives 143 px.
     */
    private fun dpF(dp: Float, ctx: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics)

    // ── 主按鈕 View（漸變圓 + 3 個白色點）────────────────────

    private inner class ButtonView(context: Context) : View(context) {
        /**
         * Paints are created once per view; the outer gradient shader is rebuilt in each onDraw
         * because it depends on the view size.
         */
        private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#8C000000")
        }
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dpF(1f, context)
            color = Color.parseColor("#33FFFFFF")
        }
        private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

        /**
         * The DOWN position, used only to decide whether movement has passed the drag threshold.
         */
        private var origRawX = 0f
        private var origRawY = 0f
        /**
         * The last position handled, so each MOVE applies only the change since the previous
         * event.
         */
        private var startRawX = 0f
        private var startRawY = 0f
        /**
         * Reset on every DOWN; once set, the gesture counts as a move and does not toggle the menu
         * on UP.
         */
        private var dragging = false

        /**
         * Returning true on DOWN claims the whole gesture, so this view receives the MOVE and UP
         * events that follow.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startRawX = event.rawX; startRawY = event.rawY
                    origRawX = event.rawX; origRawY = event.rawY
                    dragging = false; return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Movement up to 5 dp from the DOWN point in each direction still counts as a
                    // tap, so small finger jitter does not cancel the toggle.
                    val threshold = dpF(5f, context)
                    if (!dragging && (abs(event.rawX - origRawX) > threshold ||
                                      abs(event.rawY - origRawY) > threshold)) {
                        dragging = true
                    }
                    if (dragging) {
                        // Margins are changed in place. Because the button has END|BOTTOM gravity,
                        // moving the finger 10 px left adds 10 px to rightMargin, and the button
                        // follows the finger.
                        val lp = layoutParams as? FrameLayout.LayoutParams ?: return true
                        lp.rightMargin -= (event.rawX - startRawX).toInt()
                        lp.bottomMargin -= (event.rawY - startRawY).toInt()
                        val parentV = parent as? View ?: return true
                        // Clamping keeps the button inside the parent: margin 0 puts it against
                        // the right or bottom edge, and parent width minus button width puts it
                        // against the opposite edge.
                        lp.rightMargin = lp.rightMargin.coerceIn(0, parentV.width - width)
                        lp.bottomMargin = lp.bottomMargin.coerceIn(0, parentV.height - height)
                        // Assigning layoutParams back requests a new layout, so the margin change
                        // takes effect.
                        layoutParams = lp
                        // Updated only while dragging, so the first drag step includes the
                        // movement made before the threshold was passed.
                        startRawX = event.rawX; startRawY = event.rawY
                    }
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // Only a gesture that never passed the threshold opens or closes the menu.
                    if (!dragging) toggleMenu()
                    return true
                }
            }
            // Reached only for other actions, such as CANCEL, which leave the drag state as it is.
            return super.onTouchEvent(event)
        }

        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f; val cy = height / 2f
            // The gradient runs diagonally from the top-left corner to the bottom-right corner of
            // the view's current bounds.
            outerPaint.shader = LinearGradient(
                0f, 0f, width.toFloat(), height.toFloat(),
                Color.parseColor("#00C2FF"),
                Color.parseColor("#3AE374"),
                Shader.TileMode.CLAMP
            )
            // The outer circle fills the view width; the inner disc and its border use a fixed 23
            // dp radius, leaving a 3 dp gradient ring at the default 52 dp size.
            canvas.drawCircle(cx, cy, width / 2f, outerPaint)
            // The darker inner disc is drawn over the gradient, and the border is stroked on the
            // same circle.
            canvas.drawCircle(cx, cy, dpF(23f, context), innerPaint)
            canvas.drawCircle(cx, cy, dpF(23f, context), borderPaint)
            val dotR = dpF(2.5f, context)
            val gap = dpF(8f, context)
            canvas.drawCircle(cx - gap, cy, dotR, dotPaint)
            canvas.drawCircle(cx, cy, dotR, dotPaint)
            canvas.drawCircle(cx + gap, cy, dotR, dotPaint)
        }
    }

    // ── 漸變標題 ─────────────────────────────────────────────

    private class GradientTitleView(ctx: Context, private val title: String, sp: Float) : View(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.resources.displayMetrics)
            typeface = Typeface.DEFAULT_BOLD
        }
        /**
         * Measure specs are ignored: the size is always the text width and font height plus
         * padding.
         */
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            val w = (paint.measureText(title).toInt()) + paddingLeft + paddingRight
            val fm = paint.fontMetrics
            // Uses the full top-to-bottom font extent, so glyphs that reach past the ascent or
            // descent are not clipped.
            val h = (fm.bottom - fm.top).toInt() + paddingTop + paddingBottom
            setMeasuredDimension(w, h)
        }
        override fun onDraw(canvas: Canvas) {
            paint.shader = LinearGradient(
                0f, 0f, paint.measureText(title), 0f,
                Color.parseColor("#00C2FF"), Color.parseColor("#3AE374"),
                Shader.TileMode.CLAMP
            )
            // fontMetrics.top is negative, so a baseline of -top puts the highest glyph edge at y
            // = 0, matching the height measured above.
            canvas.drawText(title, 0f, -paint.fontMetrics.top, paint)
        }
    }

    // ── 圖示（漸變圓角 + 文字符號）────────────────────────────

    private class IconView(ctx: Context, private val icon: String, private val c1: Int, private val c2: Int) : View(ctx) {
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        /**
         * The 14 dp corner radius does not change with the view size.
         */
        private val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 14f, ctx.resources.displayMetrics)
        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            bgPaint.shader = LinearGradient(0f, 0f, w, h, c1, c2, Shader.TileMode.CLAMP)
            canvas.drawRoundRect(RectF(0f, 0f, w, h), radius, radius, bgPaint)
            // The glyph size scales with the view: an 88 px icon uses 39.6 px text.
            textPaint.textSize = w * 0.45f
            // ascent is negative, so subtracting half of descent plus ascent centers the glyph's
            // box vertically instead of placing its baseline at the middle.
            val baseline = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(icon, w / 2f, baseline, textPaint)
        }
    }

    // ── 關閉按鈕 ─────────────────────────────────────────────

    private class CloseButtonView(ctx: Context, onClick: () -> Unit) : View(ctx) {
        private val bgP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1FFFFFFF") }
        private val xP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#B3FFFFFF")
            style = Paint.Style.STROKE
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, ctx.resources.displayMetrics)
            strokeCap = Paint.Cap.ROUND
        }
        /**
         * The click listener is set in init so the button works as soon as it is created.
         */
        init { setOnClickListener { onClick() } }
        override fun onDraw(canvas: Canvas) {
            // The radius is taken from the width alone, so the circle fits only when the view is
            // square, as its 32x32 dp layout makes it.
            val cx = width / 2f; val cy = height / 2f; val r = width / 2f
            // Each arm of the X reaches 40 % of the radius from the center on both axes.
            val d = r * 0.4f
            canvas.drawCircle(cx, cy, r, bgP)
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, xP)
            canvas.drawLine(cx + d, cy - d, cx - d, cy + d, xP)
        }
    }

    // ── 圓角背景（半透 + 邊）───────────────────────────────────

    private class RoundRectBg(ctx: Context, bg: Int, strokeColor: Int?, radiusDp: Float) : Drawable() {
        private val bgP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
        /**
         * A null strokeColor gives no border paint, and draw then fills the shape without stroking
         * it.
         */
        private val borderP: Paint? = strokeColor?.let {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = it
                strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, ctx.resources.displayMetrics)
            }
        }
        private val r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, ctx.resources.displayMetrics)
        override fun draw(canvas: Canvas) {
            // The drawable fills whatever bounds the View gives its background, so padding does
            // not change the shape.
            val rect = RectF(bounds)
            canvas.drawRoundRect(rect, r, r, bgP)
            borderP?.let { canvas.drawRoundRect(rect, r, r, it) }
        }
        /**
         * Alpha and color filters are ignored; the colors passed to the constructor always stay as
         * they are.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
