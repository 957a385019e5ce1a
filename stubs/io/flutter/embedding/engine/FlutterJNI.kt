// Stand-in for the host engine's FlutterJNI, which can't be had here: only the engine log that
// the library calls, written to android.util.Log under the tag "flutter".
package io.flutter.embedding.engine

import android.util.Log

class FlutterJNI {
    companion object {
        @JvmStatic
        fun logMessage(message: String) {
            Log.i("flutter", message)
        }
    }
}
