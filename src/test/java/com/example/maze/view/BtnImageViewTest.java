/*
 * Checks that BtnImageView draws its bitmap darker while pressed and unchanged once released. Each
 * state is drawn into an offscreen bitmap and the centre pixel is compared.
 */
package com.example.maze.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BtnImageViewTest {
    /**
     * The view is drawn onto an 8x8 canvas and the pixel at (4, 4) is sampled.
     */
    private static int shown(View view) {
        Bitmap screen = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(4, 4);
    }

    @Test
    public void pressedDarkensTheImageAndReleasedShowsItAsItIs() {
        BtnImageView view = new BtnImageView(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        view.setImageBitmap(image);
        // Without a layout the view has zero size and would draw nothing.
        view.layout(0, 0, 8, 8);

        view.setPressed(true);
        int pressed = shown(view);
        // A white image must come out darker, with red below 200, and stay fully opaque.
        assertTrue(Color.red(pressed) < 200 && Color.alpha(pressed) == 255);
        view.setPressed(false);
        assertEquals(Color.WHITE, shown(view));
    }
}
