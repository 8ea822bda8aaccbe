// Stand-in for the support library's GestureDetectorCompat (missing from support-v4 r7): wraps
// the framework's GestureDetector.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;

/**
 * Unlike the support library's class, this has no onTouchEvent, so the wrapped detector is never
 * fed touches.
 */
public class GestureDetectorCompat {

	private final GestureDetector detector;

	public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
		detector = new GestureDetector(context, listener);
	}
}
