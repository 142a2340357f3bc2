package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's part under Robolectric: the launcher's start, the media info that
 * Robolectric's media player needs for every sound, and time passing while the game runs.
 */
public final class Phone {
    private Phone() {}

    /** Starts the app's launcher activity from its launch intent, as the launcher does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(start, intent).setup();
    }

    /** Lets the draw thread run for about millis while the main thread handles its messages. */
    public static void run(long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1000000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
