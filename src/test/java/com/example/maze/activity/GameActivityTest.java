/*
 * End-to-end tests of the game activity, driven through Play. Each test can first seed the
 * "progress" preferences to start on a chosen map or maze. It then taps, drags and waits, and
 * checks the drawn frame, the sound players, private state read by reflection, and what was saved.
 * The checks cover opening and clearing mazes, moving the candy, map changes through cut scenes
 * and the map-select scene, the back and next buttons, progress across restarts, and sound through
 * the lifecycle. The @After method destroys each test's game, so preferences and static state do
 * not carry over between tests.
 */
package com.example.maze.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.example.maze.Play;
import com.example.maze.maze.CutScene;
import com.example.maze.maze.MapSelectScene;
import com.example.maze.maze.Maze;
import com.example.maze.util.Btn;
import com.example.maze.util.MazeBtn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import phone.Phone;

import static com.example.maze.Play.field;
import static com.example.maze.Play.player;
import static com.example.maze.Play.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private Play play;

    @After
    public void close() {
        if (play != null) {
            play.destroy();
        }
    }

    /**
     * True only when the most recent dialog is a ProgressDialog whose message is the loading text.
     */
    private static boolean loadingShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog
                && "loading…".equals(shadowOf((ProgressDialog) dialog).getMessage().toString());
    }

    /**
     * Counts the prints whose y is not -900. The tests expect this count to be above zero after a
     * drag and zero after the eraser.
     */
    private static int footprints(Object candy) {
        int placed = 0;
        for (Object print : (Object[]) field(candy, "footPrints")) {
            placed += (Integer) field(print, "y") != -900 ? 1 : 0;
        }
        return placed;
    }

    @Test
    public void startShowsHouseWithMazeButtonsCharacterAndMusic() throws Exception {
        play = new Play();
        assertEquals("house", play.map().getName());
        MazeBtn[] btns = play.mazeBtns();
        assertEquals(3, btns.length);
        // With no saved currentMazeIndex, the character starts on button 0.
        assertSame(btns[0], field(field(play.map(), "mapCharacter"), "nowBtn"));
        assertTrue(player("sceneBGM").isPlaying());
        // The frame is drawn by the draw loop rather than at launch, so the test waits for it.
        play.waitFor("the map drawn", () -> play.frame() != null
                && play.frame().getPixel(300, 460) == Color.rgb(222, 196, 150));
        int character = play.frame().getPixel((int) btns[0].getCenterX(), (int) btns[0].getCenterY());
        assertTrue(character == Color.rgb(90, 40, 160) || character == Color.rgb(160, 90, 230));
    }

    @Test
    public void reachableMazeButtonWalksLoadsAndOpensTheMaze() throws Exception {
        // Marks maze 0 of house as cleared, which makes button 1 reachable.
        prefs().edit().putInt("clearedMazeIndex_house", 0).commit();
        play = new Play();
        MazeBtn[] btns = play.mazeBtns();
        Object character = field(play.map(), "mapCharacter");

        // Button 2 is further than the tests can reach, so this tap leaves the character on button
        // 0 and shows no loading dialog.
        play.tap(btns[2]);
        Phone.run(300);
        assertSame(btns[0], field(character, "nowBtn"));
        assertFalse(loadingShown());

        play.tap(btns[1]);
        play.waitFor("maze 2 open", () -> play.maze() != null);
        // As the maze opens, the character stands at button 1 and the loading dialog is still up.
        assertEquals(btns[1].getCenterX(), (Float) field(character, "x"), 0f);
        assertTrue(loadingShown());
        play.waitFor("loading done", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, play.maze().getMazedata().getOrderIndex());
        // Opening a maze saves its index as currentMazeIndex.
        assertEquals(1, prefs().getInt("currentMazeIndex", -1));
    }

    @Test
    public void draggingMovesCandyUpToWallLeavingFootprintsAndCharacterFollows() throws Exception {
        play = new Play();
        Maze maze = play.openMaze(0);
        Object candy = field(maze, "candy");
        int startY = (Integer) field(candy, "y");
        Object character = field(maze, "character");

        // Drags straight up from the start. The candy stops just below a wall, so the cell above
        // its final position holds 1; the wall grid is indexed as [y][x].
        play.dragCandy(new int[] {120, 40});
        assertTrue(player("chouSound").isPlaying());
        int x = (Integer) field(candy, "x"), y = (Integer) field(candy, "y");
        byte[][] wall = (byte[][]) field(maze, "wall");
        assertTrue(y < startY);
        assertEquals(1, wall[y - 1][x]);
        assertTrue(footprints(candy) > 0);
        play.waitFor("the character walking", () -> (Integer) field(character, "y") < startY);
        assertTrue(player("walkSound").isPlaying());
    }

    @Test
    public void eraserResetsLoupeTogglesBackButtonAndBackKeyLeaveTheMaze() throws Exception {
        play = new Play();
        Maze maze = play.openMaze(0);
        Object candy = field(maze, "candy");
        int startY = (Integer) field(candy, "y");
        // Moves the candy far from its start and waits for the character to follow, so that the
        // eraser has something to reset.
        play.dragCandy(new int[] {600, 680});
        assertNotEquals(field(candy, "startX"), field(candy, "x"));
        assertTrue(footprints(candy) > 0);
        Object character = field(maze, "character");
        play.waitFor("the character walking", () -> !field(character, "x").equals(field(character, "startX")));
        play.tap((Btn) field(maze, "eraserBtn"));
        assertEquals(field(candy, "startX"), field(candy, "x"));
        assertEquals(startY, field(candy, "y"));
        assertEquals(0, footprints(candy));
        assertEquals(field(character, "startX"), field(character, "x"));

        play.tap((Btn) field(maze, "loupeBtn"));
        assertTrue((Boolean) field(maze, "isGlassVisible"));
        play.tap((Btn) field(maze, "loupeBtn"));
        assertFalse((Boolean) field(maze, "isGlassVisible"));

        play.tap((Btn) field(maze, "backBtn"));
        assertNull(play.maze());
        play.openMaze(0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // In Maze mode the back key is consumed, closes the maze and sets the mode back to Map.
        assertTrue(play.activity().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(play.maze());
        assertEquals(GameActivity.GameMode.Map, field(play.activity(), "currentGameMode"));
    }

    @Test
    public void candyAtGoalFadesPlaysClearSoundSavesAndUnlocksNextMaze() throws Exception {
        play = new Play();
        play.openMaze(0);
        play.clearMaze();
        assertTrue(player("clearSound").isPlaying());
        assertNotNull(field(GameActivity.getSurfaceDrawView(), "screenEffect"));
        // The clear sound and the fade start at once. The map comes back while the fade is still
        // on screen, and the fade is removed later.
        play.waitFor("back on the map", () -> play.maze() == null);
        assertEquals(0, prefs().getInt("clearedMazeIndex_house", -1));
        // After maze 0 is cleared, button 1 has no default filter, while button 2 still has one.
        assertNull(field(play.mazeBtns()[1], "defaultFilter"));
        assertNotNull(field(play.mazeBtns()[2], "defaultFilter"));
        play.waitFor("the fade gone", () -> field(GameActivity.getSurfaceDrawView(), "screenEffect") == null);
        play.openMaze(1);
    }

    @Test
    public void lastMazeClearsTheMapPlaysItsCutSceneAndOpensTheNextMap() throws Exception {
        // Seeds the save so maze 2 of house is reachable and the character already stands on it.
        prefs().edit().putInt("clearedMazeIndex_house", 1).putInt("currentMazeIndex", 2).commit();
        play = new Play();
        play.openMaze(2);
        play.clearMaze();
        play.waitFor("the cut scene", () -> play.item() instanceof CutScene);
        assertTrue(prefs().getBoolean("cleared_house", false));
        // The cut scene reaches its second image before the game moves on to the next map.
        play.waitFor("the second image", () -> play.frame().getPixel(160, 300) == Color.rgb(60, 140, 200));
        play.waitForMap("outside");
        assertEquals("outside", prefs().getString("currentMap", null));
    }

    @Test
    public void clearedOutsideOpensMapSelectWhoseLeftHalfOpensWorld() throws Exception {
        prefs().edit().putString("currentMap", "outside").putInt("clearedMazeIndex_outside", 1)
                .putInt("currentMazeIndex", 2).commit();
        play = new Play();
        play.openMaze(2);
        play.clearMaze();
        play.waitFor("the map select", () -> play.item() instanceof MapSelectScene);
        // A touch at x 40 opens world.
        play.touch(MotionEvent.ACTION_DOWN, 40, 200);
        play.touch(MotionEvent.ACTION_UP, 40, 200);
        // The loading dialog is showing before world appears.
        assertTrue(loadingShown() && ShadowDialog.getLatestDialog().isShowing());
        play.waitForMap("world");
        play.waitFor("loading done", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("world", prefs().getString("currentMap", null));
    }

    @Test
    public void backAndNextButtonsFollowTheMapOrder() throws Exception {
        // Marks three maps as cleared, so that their next buttons can move forward.
        prefs().edit().putString("currentMap", "outside").putBoolean("cleared_outside", true)
                .putBoolean("cleared_ancient", true).putBoolean("cleared_fairytale", true).commit();
        play = new Play();
        play.tap((Btn) field(play.map(), "nextBtn"));
        play.waitFor("the map select", () -> play.item() instanceof MapSelectScene);
        // A touch at x 280 opens ancient, where x 40 opened world in the test above.
        play.touch(MotionEvent.ACTION_DOWN, 280, 200);
        play.touch(MotionEvent.ACTION_UP, 280, 200);
        play.waitForMap("ancient");
        play.tap((Btn) field(play.map(), "nextBtn"));
        play.waitForMap("fairytale");
        // Entering fairytale saves the map it was entered from.
        assertEquals("ancient", prefs().getString("stageBeforeFairytale", null));
        Object fairytale = play.map();
        play.tap((Btn) field(fairytale, "nextBtn"));
        // Tapping next on fairytale leaves the same map in place.
        Phone.run(300);
        assertSame(fairytale, play.item());
        play.tap((Btn) field(play.map(), "backBtn"));
        play.waitForMap("ancient");
        play.tap((Btn) field(play.map(), "backBtn"));
        play.waitForMap("outside");
        play.tap((Btn) field(play.map(), "backBtn"));
        play.waitForMap("house");
        Object house = play.map();
        // Neither back nor next on house changes the draw item; house is not marked cleared in
        // this test.
        play.tap((Btn) field(house, "backBtn"));
        play.tap((Btn) field(house, "nextBtn"));
        Phone.run(300);
        assertSame(house, play.item());
    }

    @Test
    public void progressLastsAcrossRestarts() throws Exception {
        play = new Play();
        play.openMaze(0);
        play.clearMaze();
        play.waitFor("back on the map", () -> play.maze() == null);
        play.destroy();
        play = new Play();
        assertEquals("house", play.map().getName());
        // The map's clearedMazeIndex field reads 1 here, while the saved value after clearing maze
        // 0 is 0, as the clear test shows.
        assertEquals(1, field(play.map(), "clearedMazeIndex"));
        play.openMaze(1);
    }

    @Test
    public void soundFollowsTheActivity() throws Exception {
        play = new Play();
        assertTrue(player("sceneBGM").isPlaying());
        play.game.pause();
        // Phone.run(0) lets pending work run. After the pause the music is stopped and its
        // position is back at 0.
        Phone.run(0);
        assertFalse(player("sceneBGM").isPlaying());
        assertEquals(0, player("sceneBGM").getCurrentPosition());
        play.game.resume();
        assertTrue(player("sceneBGM").isPlaying());
        ShadowMediaPlayer bgm = shadowOf(player("sceneBGM"));
        ShadowMediaPlayer walk = shadowOf(player("walkSound"));
        play.destroy();
        // destroy releases each player to the END state, and Sound's static fields become null.
        assertEquals(ShadowMediaPlayer.State.END, bgm.getState());
        assertEquals(ShadowMediaPlayer.State.END, walk.getState());
        assertNull(player("sceneBGM"));

        // Started again before the first game's destroy arrives: both destroys pass.
        Play first = new Play();
        play = new Play();
        first.destroy();
        play.destroy();
        // After both destroys have passed, Sound's players are null.
        assertNull(player("walkSound"));
    }
}
