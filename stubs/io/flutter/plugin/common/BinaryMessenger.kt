// Stand-in for Flutter's BinaryMessenger and the Dart side behind it: a caller sends a method call to
// a channel by its name and gets back what the handler answered; each call that native code invokes
// towards Dart is logged and kept in order. No codec.
package io.flutter.plugin.common

import android.util.Log

class BinaryMessenger {
    /** A call that native code invoked towards Dart. */
    data class Invocation(val channel: String, val method: String, val arguments: Any?)

    /** What a handler answered. */
    sealed class Reply {
        data class Success(val value: Any?) : Reply()
        data class Error(val code: String, val message: String?, val details: Any?) : Reply()
        object NotImplemented : Reply()
    }

    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val invocations = mutableListOf<Invocation>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Sends [method] with [arguments] to [channel], as Dart does; null when no handler answers. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply? {
        val handler = handlers[channel] ?: return null
        var reply: Reply? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply.Success(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply.Error(errorCode, errorMessage, errorDetails)
            }
            override fun notImplemented() { reply = Reply.NotImplemented }
        })
        return reply
    }

    internal fun invoke(channel: String, method: String, arguments: Any?) {
        Log.i("BinaryMessenger", "$channel -> Dart: $method($arguments)")
        invocations.add(Invocation(channel, method, arguments))
    }
}
