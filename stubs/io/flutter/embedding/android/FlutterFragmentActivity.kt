// Stand-in for the Flutter engine's FragmentActivity host, which can't be had here: a plain
// FragmentActivity with none of the engine, so that the app's MainActivity builds and starts.
package io.flutter.embedding.android

import androidx.fragment.app.FragmentActivity

open class FlutterFragmentActivity : FragmentActivity()
