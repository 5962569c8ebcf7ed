package core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Base of the zoomable page views: a GLSurfaceView whose frames are asked for with requestFrame
 * and whose render thread is paused and resumed with the activity through pauseDisplay and
 * resumeDisplay. setRenderer, setRenderMode, setEGLContextClientVersion and setDebugFlags are the
 * GLSurfaceView ones. Until a surface exists nothing is drawn, while the view itself (layout,
 * touch, matrices) works as any other view.
 */
public class BaseGlView extends GLSurfaceView {

    public BaseGlView(Context context) {
        super(context);
    }

    public BaseGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks the render thread for one more frame; with RENDERMODE_WHEN_DIRTY this is the only way
     * a frame is drawn.
     */
    public void requestFrame() {
        requestRender();
    }

    /**
     * Pauses the render thread; called from the activity's onPause.
     */
    public void pauseDisplay() {
        onPause();
    }

    /**
     * Resumes the render thread; called from the activity's onResume.
     */
    public void resumeDisplay() {
        onResume();
    }
}
