/*
 * Hosts the Flutter UI and registers three method channels on the engine's messenger. The first
 * drives a floating overlay button and some diagnostics that walk the window's view tree: logging
 * it, showing or hiding WebViews, and invalidating Flutter render views. The second hands an APK
 * file to the system installer, and the third returns the channel data that WalleChannelReader
 * finds in the installed package. All handlers and overlayButton come into being in
 * configureFlutterEngine, so Dart calls before then have nothing to answer them. Each handler
 * replies once per call, and unknown methods get notImplemented.
 */
package com.cytenex.android

import android.content.Intent
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.meituan.android.walle.WalleChannelReader
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity: FlutterActivity() {
    private val INSTALL_CHANNEL = "com.videostorm.android/install"
    private val WALLE_CHANNEL = "flutter_walle"
    private val OVERLAY_CHANNEL = "com.videostorm/game_overlay"
    /**
     * Nullable because it is built only in configureFlutterEngine; the ?. calls below do nothing
     * while it is null.
     */
    private var overlayButton: GameOverlayButton? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val overlayMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, OVERLAY_CHANNEL)
        // The button is given the same channel object that the handler below is registered on.
        overlayButton = GameOverlayButton(overlayMethodChannel)
        overlayMethodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "show" -> {
                    overlayButton?.show(this)
                    result.success(true)
                }
                "hide" -> {
                    overlayButton?.hide(this)
                    result.success(true)
                }
                "dumpWebViewState" -> {
                    dumpPlatformViewState()
                    result.success(true)
                }
                "setWebViewVisibility" -> {
                    // A missing or null "visible" argument counts as true, so such a call shows
                    // the WebViews.
                    val visible = call.argument<Boolean>("visible") ?: true
                    setWebViewNativeVisibility(visible)
                    result.success(true)
                }
                "forceRepaint" -> {
                    forceFlutterRepaint()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, INSTALL_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "installApk") {
                val apkPath = call.argument<String>("apkPath")
                if (apkPath != null) {
                    // installApkFromPath reports failure as an "error: ..." string, so Dart
                    // receives success either way; only a null path becomes a channel error.
                    result.success(installApkFromPath(apkPath))
                } else {
                    result.error("ARGUMENT_ERROR", "APK path was null", null)
                }
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, WALLE_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "getChannel" -> result.success(WalleChannelReader.getChannel(applicationContext))
                "getChannelInfo" -> {
                    val info = WalleChannelReader.getChannelInfo(applicationContext)
                    // A null result from getChannelInfo is passed to Dart as null rather than as
                    // an empty map.
                    if (info != null) {
                        val map = mutableMapOf<String, String>()
                        map["channel"] = info.channel ?: ""
                        // Extras are added after "channel", so an extra keyed "channel" overwrites
                        // it: channel "a" with extras {channel=b} returns channel=b.
                        info.extraInfo?.let { map.putAll(it) }
                        result.success(map)
                    } else {
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    private companion object {
        /**
         * Tag for all diagnostic output, which is logged at error level.
         */
        const val DIAG = "PVDiag"
    }

    private fun dumpPlatformViewState() {
        val decorView = window.decorView
        Log.e(DIAG, "═══ PlatformView State Dump START ═══")
        Log.e(DIAG, "DecorView: ${decorView.javaClass.name}, children=${(decorView as? ViewGroup)?.childCount ?: 0}")
        dumpViewsRecursive(decorView, 0)
        Log.e(DIAG, "═══ PlatformView State Dump END ═══")
    }

    /**
     * Depth-first walk that logs only relevant views but always descends into children, so a
     * WebView under an unremarkable layout is still reported. Each level adds "│ " to the indent,
     * so depth 2 prints "│ │ ".
     */
    private fun dumpViewsRecursive(view: View, depth: Int) {
        val indent = "│ ".repeat(depth)
        val viewClass = view.javaClass
        val isWebView = view is WebView
        val isSurface = view is SurfaceView
        val isFlutterInternal = viewClass.name.contains("Flutter", ignoreCase = true)
        // A view is relevant if it is a WebView or SurfaceView, or if its class name contains
        // Flutter, PlatformView or VirtualDisplay in any case.
        val relevant = isWebView || isSurface || isFlutterInternal || viewClass.name.contains("PlatformView", ignoreCase = true) || viewClass.name.contains("VirtualDisplay", ignoreCase = true)

        if (relevant) {
            val vis = when (view.visibility) {
                View.VISIBLE -> "VISIBLE"
                View.INVISIBLE -> "INVISIBLE"
                View.GONE -> "GONE"
                else -> "?(${view.visibility})"
            }
            Log.e(DIAG, "${indent}┌─ ${viewClass.name}")
            Log.e(DIAG, "${indent}│  visibility=$vis")
            Log.e(DIAG, "${indent}│  isAttachedToWindow=${view.isAttachedToWindow}")
            Log.e(DIAG, "${indent}│  size=${view.width}x${view.height}")
            Log.e(DIAG, "${indent}│  alpha=${view.alpha}")
            Log.e(DIAG, "${indent}│  parent=${view.parent?.javaClass?.name}")

            if (isWebView) {
                Log.e(DIAG, "${indent}│  [WebView] url=${view.url}")
            }
            if (isSurface) {
                try {
                    // Reads a private framework field by reflection; if the field does not exist
                    // or cannot be read on this Android build, the catch logs N/A.
                    val field = SurfaceView::class.java.getDeclaredField("mSubLayer")
                    field.isAccessible = true
                    val subLayer = field.getInt(view)
                    Log.e(DIAG, "${indent}│  [SurfaceView] mSubLayer(ZOrder)=$subLayer")
                } catch (_: Exception) {
                    Log.e(DIAG, "${indent}│  [SurfaceView] mSubLayer=N/A")
                }
            }

            // Dump parent chain
            val parentChain = StringBuilder()
            var p: ViewParent? = view.parent
            // Each parent's name is appended before stepping up. A parent that is not a View ends
            // the loop, but its name is still the last entry of the chain.
            while (p != null) {
                parentChain.append(p.javaClass.simpleName)
                p = (p as? View)?.parent
                if (p != null) parentChain.append(" → ")
            }
            Log.e(DIAG, "${indent}└─ parentChain=$parentChain")
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                dumpViewsRecursive(view.getChildAt(i), depth + 1)
            }
        }
    }

    /**
     * Sets the native visibility of all WebViews in the window and logs the change.
     */
    private fun setWebViewNativeVisibility(visible: Boolean) {
        // Hiding uses GONE rather than INVISIBLE, so the WebViews also stop taking space in
        // layout.
        val target = if (visible) View.VISIBLE else View.GONE
        val label = if (visible) "VISIBLE" else "GONE"
        val webViews = mutableListOf<WebView>()
        // All WebViews are collected first and changed afterwards, so the visibility changes
        // happen outside the recursive walk.
        collectWebViews(window.decorView, webViews)
        Log.e(DIAG, "setWebViewVisibility → $label, found ${webViews.size} WebView(s)")
        for (wv in webViews) {
            val before = when (wv.visibility) {
                View.VISIBLE -> "VISIBLE"
                View.INVISIBLE -> "INVISIBLE"
                View.GONE -> "GONE"
                else -> "?(${wv.visibility})"
            }
            wv.visibility = target
            // hashCode tells apart several WebViews across log lines.
            Log.e(DIAG, "  WebView ${wv.hashCode()}: $before → $label, attached=${wv.isAttachedToWindow}")
        }
    }

    /**
     * Adds every WebView in the subtree in depth-first order and keeps descending below a match,
     * so nested WebViews are collected too.
     */
    private fun collectWebViews(view: View, out: MutableList<WebView>) {
        if (view is WebView) out.add(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                collectWebViews(view.getChildAt(i), out)
            }
        }
    }

    /**
     * Invalidates all Flutter rendering views and posts a layout request
     * on the decor view.
     */
    private fun forceFlutterRepaint() {
        val decorView = window.decorView
        forceInvalidateFlutterViews(decorView)

        // requestLayout runs in a later message on the UI thread, after the invalidations above
        // have been issued.
        decorView.post {
            decorView.requestLayout()
            Log.e(DIAG, "forceRepaint: requestLayout posted")
        }
    }

    private fun forceInvalidateFlutterViews(view: View) {
        // Matching is by substring, so any class whose name merely contains one of these words is
        // also invalidated.
        val name = view.javaClass.name
        // Matching is by class name and case-sensitive, unlike the case-insensitive check in
        // dumpViewsRecursive.
        if (name.contains("FlutterView") ||
            name.contains("FlutterImageView") ||
            name.contains("FlutterSurfaceView") ||
            name.contains("PlatformOverlay")
        ) {
            view.invalidate()
            Log.e(DIAG, "forceRepaint: invalidated $name")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                forceInvalidateFlutterViews(view.getChildAt(i))
            }
        }
    }

    /**
     * Returns "success" once the install screen has been started, or an "error: ..." text; it does
     * not report whether the install itself succeeded.
     */
    private fun installApkFromPath(apkPath: String): String {
        try {
            val file = File(apkPath)
            if (!file.exists()) return "error: file not exist"

            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK starts the installer as its own task, and the read grant lets it open the
            // content URI that FileProvider creates.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider". If the file lies outside that provider's paths, an exception is
            // thrown, which the catch turns into an error string.
            val uri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", file)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            startActivity(intent)
            return "success"
        } catch (e: Exception) {
            e.printStackTrace()
            return "error: ${e.localizedMessage}"
        }
    }
}
