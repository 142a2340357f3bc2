package phone;

import android.graphics.Bitmap;

import com.example.maze.activity.GameActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The game's start under Robolectric, which stands in for the phone: launches the game, lets it
 * run a few seconds of frames and writes the last shown frame to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        ActivityController<?> game = Phone.launch();
        Phone.run(3000);
        PhoneScreen screen = Shadow.extract(GameActivity.getSurfaceDrawView());
        Bitmap frame = screen.shownFrame();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        game.pause().stop().destroy();
    }
}
