/*
 * Tests of maze data and maze mechanics. They load every map's data through DataManager and
 * XmlParser, and turn an edge image into wall cells. They also check that the candy stops at
 * walls, edges and the goal, and time a cut scene frame by frame. The first and third tests launch
 * the game to get an activity and its assets, while the others build bitmaps directly.
 */
package com.example.maze.maze;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.example.maze.Play;
import com.example.maze.activity.GameActivity;
import com.example.maze.util.Const;
import com.example.maze.util.DataManager;
import com.example.maze.util.XmlParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.maze.Play.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MazeTest {
    private Play play;

    @After
    public void close() {
        if (play != null) {
            play.destroy();
        }
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void everyMapHasThreeMazesItsSoundNextMapAndCutScene() throws Exception {
        play = new Play();
        GameActivity activity = play.activity();
        // The expected next map for each map's last maze, in Const order; fairytale appears twice
        // and house comes last.
        String[] nextMaps = {"outside", "world", "fairytale", "fairytale", "house"};
        for (int i = 0; i < Const.ALL_MAP_NAMES_ORDERED.length; i++) {
            MapData data = DataManager.makeMapData(Const.ALL_MAP_NAMES_ORDERED[i], activity);
            // Map indices start at 1.
            assertEquals(i + 1, data.getIndex());
            // openFd throws when the file is missing, so this line is the check that the music
            // file exists.
            activity.getAssets().openFd("sound/" + data.getBgmFileName()).close();
            assertNotNull(DataManager.makeMap(data, activity, null));
            MazeData[] mazes = data.getMazeData();
            assertEquals(3, mazes.length);
            for (MazeData maze : mazes) {
                assertNotNull(DataManager.makeMaze(maze, activity, null));
            }
            // The middle maze of each map leads to no map.
            assertNull(mazes[1].getNextMapName());
            assertEquals(nextMaps[i], mazes[2].getNextMapName());
            // Cut scene names are offset by one from map indices.
            assertEquals(Const.ALL_CUTSCENE_NAMES_ORDERED[i + 1], field(mazes[2], "finishCutSceneName"));
            assertNotNull(mazes[2].makeFinishCutScene(activity, null));
        }
        assertNotNull(DataManager.makeMapSelectScene(activity, Const.ALL_MAPSELECTSCENE_NAMES_ORDERED[0]));

        // For a map name with no data, parsing returns false and leaves the maze data null.
        MapData missing = new MapData("nowhere");
        assertFalse(XmlParser.parseMapData(activity, missing));
        assertNull(missing.getMazeData());
    }

    @Test
    public void edgeImageGivesFreeGoalAndWallCells() {
        Bitmap edge = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        edge.setPixel(1, 0, Color.BLUE);
        edge.setPixel(2, 0, Color.RED);
        edge.setPixel(3, 0, Color.argb(10, 0, 0, 0));
        // From the expected row, an untouched transparent pixel gives 0, blue gives 2, red gives
        // 1, and even black with alpha 10 gives 1.
        assertArrayEquals(new byte[] {0, 2, 1, 1}, Maze.makeWall(edge)[0]);
    }

    @Test
    public void candyStopsBeforeWallsAndEdgesAndTheGoalClearsTheMaze() throws Exception {
        play = new Play();
        final Maze[] cleared = new Maze[1];
        MazeData data = DataManager.makeMapData("house", play.activity()).getMazeData()[0];
        // The callback records the maze it clears, so the test can wait for it.
        Maze maze = DataManager.makeMaze(data, play.activity(), new Maze.Callback() {
            @Override
            public void clear(Maze m) {
                cleared[0] = m;
            }

            @Override
            public void discard() {
            }
        });
        byte[][] wall = (byte[][]) field(maze, "wall");
        float scale = maze.scaleFromOriginalImageSize;
        // The start position is scaled so it matches the wall grid's cells.
        int x = (int) (data.getStartX() * scale), y = (int) (data.getStartY() * scale);

        // The arguments are the start x and y followed by the target x and y. The result stops
        // below the first wall cell on the way.
        Point up = maze.makePositionablePoint(x, y, x, 0);
        assertEquals(x, up.x);
        assertEquals(1, wall[up.y - 1][x]);
        // A target past the left edge stops at x 0, and one past the bottom stops at the last row.
        assertEquals(new Point(0, y), maze.makePositionablePoint(x, y, -50, y));
        assertEquals(new Point(x, wall.length - 1), maze.makePositionablePoint(x, y, x, 5000));
        assertFalse(maze.isGoaled);

        int goalX = (int) (data.getGoalX() * scale);
        // Starting 41 rows above the upward stop and moving up toward the goal's x, the candy
        // stops on a goal cell holding 2 and sets isGoaled. The clear callback comes only after
        // the fade.
        Point goal = maze.makePositionablePoint(goalX, up.y - 41, goalX, 0);
        assertEquals(2, wall[goal.y][goalX]);
        // The stop falls below the scaled goal point, because the goal cell is reached first.
        assertTrue(goal.y > data.getGoalY() * scale);
        assertTrue(maze.isGoaled);
        play.waitFor("the maze cleared after the fade", () -> cleared[0] == maze);
    }

    @Test
    public void cutSceneHoldsCrossFadesAndClearsOnceAfterTheLastImage() {
        final int[] clears = new int[1];
        CutScene scene = new CutScene(new Bitmap[] {solid(Color.RED), solid(Color.BLUE)}, new Point(20, 20),
                cutScene -> clears[0]++);
        Bitmap screen = solid(Color.WHITE);
        // The first image shows at frame 150, a mix at 165 and the second image at 180. The
        // callback fires exactly once, at frame 312.
        for (int frame = 1; frame <= 312; frame++) {
            scene.update();
            scene.render(new Canvas(screen));
            int shown = screen.getPixel(10, 10);
            if (frame == 150) {
                assertEquals(Color.RED, shown);
            } else if (frame == 165) {
                assertTrue(Color.red(shown) > 60 && Color.blue(shown) > 60);
            } else if (frame == 180) {
                assertEquals(Color.BLUE, shown);
            }
            assertEquals(frame == 312 ? 1 : 0, clears[0]);
        }
    }
}
