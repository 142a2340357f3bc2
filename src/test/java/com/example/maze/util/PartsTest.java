/*
 * Unit tests of the small drawing and input parts, run against a bitmap-backed Canvas and
 * hand-built MotionEvents with no activity. shown renders an item onto a fresh white 200×200
 * screen and reads one pixel. event builds touches with several pointers.
 */
package com.example.maze.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int shown(MyUpdatable item, int x, int y) {
        Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        item.render(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    /** A touch whose pointer i (id i) is at xy[2i], xy[2i+1]; the action's pointer is the last. */
    private static MotionEvent event(int action, float... xy) {
        // Each pointer takes two values, an x and a y.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // Pointer down and up carry the acting pointer's index in the action's upper bits.
            // Shifting count - 1 makes the last pointer act; with two pointers, 1 << 8 adds
            // 0x0100.
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        // The arguments after the coordinates are meta state, button state, x and y precision of
        // 1, then device, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void testUpdatableGrowsAndShrinksAndATapStartsOneFade() {
        TestUpdatable item = new TestUpdatable(Color.RED);
        // At the start, the drawn area covers (148, 148) but not (150, 150).
        assertEquals(Color.RED, shown(item, 148, 148));
        assertEquals(Color.WHITE, shown(item, 150, 150));
        // dif is still 1 after 302 updates and turns to -1 on the 303rd.
        for (int i = 0; i < 302; i++) {
            item.update();
        }
        assertEquals(1, item.dif);
        item.update();
        assertEquals(-1, item.dif);
        // The first touch starts a fade, and a second touch keeps that same fade. The fade ends
        // and clears itself within 100 updates.
        item.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Color.RED, shown(item, 1, 1));
        ScreenEffect fade = item.screenEffect;
        assertNotNull(fade);
        item.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertSame(fade, item.screenEffect);
        for (int i = 0; i < 100 && item.screenEffect != null; i++) {
            item.update();
        }
        assertNull(item.screenEffect);
    }

    @Test
    public void screenEffectFadesInToFullOnceThenOutAndFinishes() {
        final int[] calls = new int[2];
        ScreenEffect fade = new ScreenEffect(new ScreenEffect.Callback() {
            @Override
            public void onAlpha255() {
                calls[0]++;
            }

            @Override
            public void onFinished() {
                calls[1]++;
            }
        }, 0, 0, 0);
        // 25 updates do not reach full. The 26th calls onAlpha255 once and the screen is solid
        // black, the fade's colour.
        for (int i = 0; i < 25; i++) {
            fade.update();
        }
        assertEquals(0, calls[0]);
        fade.update();
        assertEquals(1, calls[0]);
        assertEquals(Color.BLACK, shown(fade, 5, 5));
        // 36 more updates do not finish the fade. The 37th calls onFinished once, after which
        // nothing is drawn and the white shows.
        for (int i = 0; i < 36; i++) {
            fade.update();
        }
        assertEquals(0, calls[1]);
        fade.update();
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertEquals(Color.WHITE, shown(fade, 5, 5));
    }

    @Test
    public void bitmapSwitcherChangesAfterIntervalPlusOneUpdatesAndWraps() {
        Bitmap a = bitmap(Color.RED), b = bitmap(Color.BLUE);
        BitmapSwitcher switcher = new BitmapSwitcher(new Bitmap[] {a, b}, 2);
        // With an interval of 2, updates 1 and 2 leave passedFrame at 1 and 2. Update 3 makes it
        // 3, which is greater than 2, so the switcher moves to b. Three more updates wrap back to
        // a, because index + 1 reaches the length of 2.
        switcher.update();
        switcher.update();
        assertSame(a, switcher.getRenderBmp());
        switcher.update();
        assertSame(b, switcher.getRenderBmp());
        switcher.update();
        switcher.update();
        switcher.update();
        assertSame(a, switcher.getRenderBmp());
    }

    @Test
    public void btnClicksOnReleaseUnlessDraggedOutAndDarkensWhilePressed() {
        final int[] clicks = new int[1];
        Btn btn = new Btn(bitmap(Color.WHITE), 0, 0, 20, 20);
        btn.setOnClickListener(new Btn.OnClickListener() {
            @Override
            public void onClick(Btn sender) {
                clicks[0]++;
            }
        });
        // A down at x 0 is refused even though the button starts at 0, while (10, 10) is taken.
        assertFalse(btn.onTouch(event(MotionEvent.ACTION_DOWN, 0, 10)));
        assertTrue(btn.onTouch(event(MotionEvent.ACTION_DOWN, 10, 10)));
        Bitmap screen = bitmap(Color.BLACK);
        btn.render(new Canvas(screen));
        // While pressed, the white button draws as 0x666666 over black.
        assertEquals(Color.rgb(0x66, 0x66, 0x66), screen.getPixel(5, 5));
        assertTrue(btn.onTouch(event(MotionEvent.ACTION_MOVE, 12, 12)));
        assertTrue(btn.onTouch(event(MotionEvent.ACTION_UP, 12, 12)));
        assertEquals(1, clicks[0]);

        btn.onTouch(event(MotionEvent.ACTION_DOWN, 10, 10));
        // Moving outside drops the press, so the up neither clicks nor reports handled, and the
        // button draws white again.
        assertFalse(btn.onTouch(event(MotionEvent.ACTION_MOVE, 30, 10)));
        assertFalse(btn.onTouch(event(MotionEvent.ACTION_UP, 10, 10)));
        assertEquals(1, clicks[0]);
        btn.render(new Canvas(screen));
        assertEquals(Color.WHITE, screen.getPixel(5, 5));
    }

    @Test
    public void entityFollowsOnlyThePointerThatClaimedIt() {
        Entity entity = new Entity(bitmap(Color.RED)) {
            @Override
            public boolean onKeyDown(int keycode, KeyEvent e) {
                return false;
            }
        };
        // (10, 0) is refused and (5, 5) claims the entity. A second pointer going down or up is
        // ignored.
        assertFalse(entity.onTouch(event(MotionEvent.ACTION_DOWN, 10, 0)));
        assertTrue(entity.onTouch(event(MotionEvent.ACTION_DOWN, 5, 5)));
        assertFalse(entity.onTouch(event(MotionEvent.ACTION_POINTER_DOWN, 5, 5, 6, 6)));
        assertFalse(entity.onTouch(event(MotionEvent.ACTION_POINTER_UP, 5, 5, 6, 6)));
        // Only pointer 0 moves the entity. The up then moves it once more and releases it, so the
        // last move returns false.
        assertTrue(entity.onTouch(event(MotionEvent.ACTION_MOVE, 40, 40, 0, 0)));
        assertTrue(entity.touchCheck(45, 45));
        assertFalse(entity.touchCheck(5, 5));
        assertTrue(entity.onTouch(event(MotionEvent.ACTION_UP, 50, 50)));
        assertTrue(entity.touchCheck(55, 55));
        assertFalse(entity.onTouch(event(MotionEvent.ACTION_MOVE, 0, 0)));
    }
}
