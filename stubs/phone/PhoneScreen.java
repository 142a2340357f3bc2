package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's screen under Robolectric, whose surface holder never calls
 * surfaceCreated and whose lockCanvas returns null: when the view is attached to the window the
 * surface is created at the display's size, lockCanvas draws into a bitmap, each posted frame is
 * kept as the shown frame, and detaching destroys the surface.
 */
@Implements(SurfaceView.class)
public class PhoneScreen extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        holder.frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** The last frame the game posted, or null before the first. */
    public Bitmap shownFrame() {
        synchronized (holder) {
            return holder.shown == null ? null : holder.shown.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private static class Holder extends FakeSurfaceHolder {
        private Bitmap frame;
        private Bitmap shown;

        @Override
        public Canvas lockCanvas() {
            return frame == null ? null : new Canvas(frame);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            shown = frame.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
