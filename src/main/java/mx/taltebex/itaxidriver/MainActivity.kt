/*
 * Hosts the Flutter UI in a fragment-capable activity and adds no behaviour of its own.
 */
package mx.taltebex.itaxidriver

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity: FlutterFragmentActivity() {
}
