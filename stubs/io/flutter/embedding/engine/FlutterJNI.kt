// Stands for the Flutter engine's JNI bridge: what the engine is given to log goes to the Android log.
package io.flutter.embedding.engine

import android.util.Log

object FlutterJNI {
    @JvmStatic
    fun a(message: String) {
        Log.i("flutter", message)
    }
}
