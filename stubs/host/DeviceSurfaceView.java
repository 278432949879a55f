/*
 * Stand-in for the device's preview surface, over Robolectric's ShadowSurfaceView: the holder has
 * a Surface and, as a device does, calls surfaceCreated and surfaceChanged (with the view's size)
 * after the view is laid out, and surfaceDestroyed when it leaves the window.
 */
package host;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private Holder holder;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        if (holder == null) holder = new Holder();
        return holder;
    }

    private class Holder implements SurfaceHolder, View.OnLayoutChangeListener,
            View.OnAttachStateChangeListener {
        private final List<Callback> callbacks = new ArrayList<>();
        private final Surface surface = new Surface();
        private boolean created;
        private int width, height;

        Holder() {
            view.addOnLayoutChangeListener(this);
            view.addOnAttachStateChangeListener(this);
        }

        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT,
                int oldR, int oldB) {
            view.post(this::update);
        }

        /** After a layout, as a device updates its surface before drawing. */
        private void update() {
            int w = view.getWidth(), h = view.getHeight();
            if (created && w == width && h == height) return;
            boolean first = !created;
            created = true;
            width = w;
            height = h;
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (first) callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBX_8888, w, h);
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (!created) return;
            created = false;
            for (Callback callback : new ArrayList<>(callbacks)) callback.surfaceDestroyed(this);
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Surface getSurface() {
            return created ? surface : null;
        }

        /**
         * Always false in this stub, while Android's holder returns true while surfaceCreated
         * callbacks are being run.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * setFixedSize, setFormat and setKeepScreenOn do nothing here, while Android's holder
         * applies each of them to its surface or window.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Gives null at all times here, while Android's holder gives a Canvas to draw on once the
         * surface is valid.
         */
        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
