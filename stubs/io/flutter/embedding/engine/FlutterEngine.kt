// Stand-in for Flutter's FlutterEngine and its DartExecutor: no Dart runs, the executor only holds
// the messenger that stands in for the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context here, unlike Flutter's FlutterEngine, and runs no Dart.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
