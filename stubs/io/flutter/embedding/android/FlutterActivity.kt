// Stand-in for Flutter's FlutterActivity (Flutter's engine is a host program that no registry here
// serves): it creates an engine, hands it to configureFlutterEngine and shows a plain FlutterView,
// as the engine's render surface, as its content.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs no Dart, unlike Flutter's FlutterActivity, which starts the Dart entrypoint.
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
        setContentView(FlutterView(this))
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
