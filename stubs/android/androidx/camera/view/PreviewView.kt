/*
 * Stand-in for CameraX's PreviewView (the camera is a device, not had here): a plain view that
 * hands the Preview use case its surface provider.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    val surfaceProvider = Preview.SurfaceProvider {}
}
