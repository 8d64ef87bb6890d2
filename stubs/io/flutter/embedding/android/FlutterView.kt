// Stand-in for Flutter's FlutterView: the engine's render surface, here an empty view.
package io.flutter.embedding.android

import android.content.Context
import android.widget.FrameLayout

/**
 * Renders nothing here; Flutter's FlutterView shows the engine's frames.
 */
class FlutterView(context: Context) : FrameLayout(context)
