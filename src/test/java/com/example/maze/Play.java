/*
 * Drives a launched game from tests the way a player would. The constructor starts the activity
 * through Phone.launch, and touch events go straight to the shared DrawSurfaceView. waitFor
 * advances the test clock in 50 ms steps until a condition holds. Tests read game state by
 * reflection through field, which climbs the class chain so private fields of the map, the maze,
 * the candy and Sound are all reachable. destroy tears the activity down once and ignores any
 * later call.
 */
package com.example.maze;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.example.maze.activity.GameActivity;
import com.example.maze.maze.Map;
import com.example.maze.maze.Maze;
import com.example.maze.maze.Sound;
import com.example.maze.util.Btn;
import com.example.maze.util.MazeBtn;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import phone.Phone;
import phone.PhoneScreen;

import static org.junit.Assert.fail;

/** Plays the launched game as a person would: touches, and waiting while it runs. */
public class Play {
    /**
     * The tests call pause and resume on this controller directly to drive the activity's
     * lifecycle.
     */
    public final ActivityController<?> game;
    private boolean closed;

    public Play() throws Exception {
        game = Phone.launch();
    }

    public GameActivity activity() {
        return (GameActivity) game.get();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("progress", 0);
    }

    /**
     * Returns whatever the activity last set on the view: a map, a map-select scene or a cut
     * scene.
     */
    public Object item() {
        return field(GameActivity.getSurfaceDrawView(), "drawItem");
    }

    public Map map() {
        return (Map) item();
    }

    public Maze maze() {
        // null while no maze is open; the tests use this to tell whether they are in a maze or on
        // the map.
        return (Maze) field(map(), "activeMaze");
    }

    public MazeBtn[] mazeBtns() {
        return (MazeBtn[]) field(map(), "mazeBtns");
    }

    public Bitmap frame() {
        // Shadow.extract returns the shadow installed for the view; the cast requires that shadow
        // to be a PhoneScreen.
        return ((PhoneScreen) Shadow.extract(GameActivity.getSurfaceDrawView())).shownFrame();
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same, and the final argument is an empty meta
        // state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        GameActivity.getSurfaceDrawView().dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(Btn btn) {
        // A down followed by an up at the button's centre, with no move in between.
        touch(MotionEvent.ACTION_DOWN, btn.getCenterX(), btn.getCenterY());
        touch(MotionEvent.ACTION_UP, btn.getCenterX(), btn.getCenterY());
    }

    /** Taps the maze button, waits for the maze to open and its loading to end, and returns it. */
    public Maze openMaze(int index) throws InterruptedException {
        tap(mazeBtns()[index]);
        // Both checks are needed because the maze is set while the loading dialog is still
        // showing.
        waitFor("maze " + index + " open", () -> maze() != null && !ShadowDialog.getLatestDialog().isShowing());
        return maze();
    }

    /** Drags the open maze's candy through the points, given in the maze image's original pixels. */
    public void dragCandy(int[]... points) {
        Maze maze = maze();
        float scale = (Float) field(maze, "scaleFromOriginalImageSize");
        float top = (Float) field(maze, "yOnDrawview");
        Object candy = field(maze, "candy");
        // The candy's x and y are used without scaling and only get the maze's top offset, while
        // the given points are scaled. For example, with scale 0.5 and top 100, the point (600,
        // 680) becomes (300, 440).
        float fx = (Integer) field(candy, "x"), fy = (Integer) field(candy, "y") + top;
        touch(MotionEvent.ACTION_DOWN, fx, fy);
        for (int[] p : points) {
            fx = p[0] * scale;
            fy = p[1] * scale + top;
            touch(MotionEvent.ACTION_MOVE, fx, fy);
        }
        // The finger lifts at the last point reached, or at the start when no points were given.
        touch(MotionEvent.ACTION_UP, fx, fy);
    }

    /** Drags the candy round the wall bar into the goal, as every maze's data lays them out. */
    public void clearMaze() {
        // The path goes down to (600, 680), then up to (600, 120), then left to (120, 120).
        dragCandy(new int[] {600, 680}, new int[] {600, 120}, new int[] {120, 120});
    }

    public void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The wait gives up after 600 rounds of 50 ms, which is 30 s of game time.
        for (int i = 0; i < 600; i++) {
            // The condition is checked before the clock runs, so a condition that is already true
            // returns without advancing time.
            if (done.getAsBoolean()) {
                return;
            }
            Phone.run(50);
        }
        fail("timed out waiting for " + what);
    }

    public void waitForMap(String name) throws InterruptedException {
        waitFor("map " + name, () -> item() instanceof Map && map().getName().equals(name));
    }

    public void destroy() {
        if (!closed) {
            closed = true;
            game.pause().stop().destroy();
        }
    }

    public static MediaPlayer player(String name) {
        // The owner is null because these are Sound's static fields.
        return (MediaPlayer) field(Sound.class, null, name);
    }

    public static Object field(Object owner, String name) {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) {
        // getDeclaredField sees only fields declared in that exact class, so the loop climbs
        // through superclasses and stops when getSuperclass returns null past Object.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
