/*
 * Android activity hosting Flutter content, relying entirely on FlutterActivity's inherited
 * behavior with no overrides.
 */
package com.norrerix.prognosis;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {


}
