/*
 * Runs the game inside one Android activity. It shows a single DrawSurfaceView and keeps one draw
 * item, which can be a map, a map-select scene or a cut scene. The activity and the view each hold
 * a reference to that item, and setDrawItem keeps the two in step. Player progress lives in the
 * "progress" shared preferences. onCreate restores the saved map through setMap, which builds the
 * map data and the map with DataManager, puts the character on the saved maze button, starts that
 * stage's music and switches to Map mode. Lifecycle callbacks are forwarded to Sound, and key
 * presses reach the draw item only while the mode is Maze.
 */
package com.example.maze.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.example.maze.maze.CutScene;
import com.example.maze.maze.Map;
import com.example.maze.maze.MapData;
import com.example.maze.maze.MapSelectScene;
import com.example.maze.maze.Sound;
import com.example.maze.util.Const;
import com.example.maze.util.DataManager;
import com.example.maze.util.MyUpdatable;
import com.example.maze.util.ScreenEffect;
import com.example.maze.view.DrawSurfaceView;

/**
 * The game's start: holds the draw view, the saved progress and the progress dialog.
 */
public class GameActivity extends Activity {

	/**
	 * setMap always sets Map; Maze can only be set from outside through setCurrentGameMode, and
	 * only in Maze mode does onKeyDown pass keys to the draw item.
	 */
	public enum GameMode {
		Map, Maze
	}

	/**
	 * Static so code without a reference to the activity can reach the view through
	 * getSurfaceDrawView; each onCreate replaces it with a new view.
	 */
	private static DrawSurfaceView surfaceDrawView;
	/**
	 * volatile because setMap may run on the draw thread or worker threads, while onKeyDown reads
	 * these fields on the UI thread.
	 */
	private volatile MyUpdatable drawItem;
	private volatile GameMode currentGameMode = GameMode.Map;
	private SharedPreferences pref;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = getSharedPreferences("progress", MODE_PRIVATE);
		Sound.onCreate(this);
		surfaceDrawView = new DrawSurfaceView(this);
		setContentView(surfaceDrawView);
		// With no saved map, for example on first launch, the game starts on the first name in
		// Const.ALL_MAP_NAMES_ORDERED.
		setMap(pref.getString("currentMap", Const.ALL_MAP_NAMES_ORDERED[0]));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Sound.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sound.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Sound.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (currentGameMode == GameMode.Maze && drawItem.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static DrawSurfaceView getSurfaceDrawView() {
		return surfaceDrawView;
	}

	public void setCurrentGameMode(GameMode mode) {
		currentGameMode = mode;
	}

	/**
	 * Loads the map and sets it as the draw item. Called from the draw thread and from worker
	 * threads, so it touches no view.
	 */
	public void setMap(String mapName) {
		MapData mapData = DataManager.makeMapData(mapName, this);
		Map map = DataManager.makeMap(mapData, this, null);
		// A missing currentMazeIndex gives 0, which puts the character on the first maze button.
		map.setCharacterPosOnMazeBtn(pref.getInt("currentMazeIndex", 0));
		Sound.loadStageBGM(mapData, this);
		Sound.startSceneBGM();
		setCurrentGameMode(GameMode.Map);
		setDrawItem(map);
	}

	public void setMapSelectScene(MapSelectScene scene) {
		setDrawItem(scene);
	}

	public void setCutScene(CutScene cutScene) {
		setDrawItem(cutScene);
	}

	/**
	 * onKeyDown reads the activity's copy and the view draws its own, so both must be set
	 * together.
	 */
	private void setDrawItem(MyUpdatable item) {
		drawItem = item;
		surfaceDrawView.setDrawItem(item);
	}

	public void startProgress(String title, String message) {
		progressDialog = ProgressDialog.show(this, title, message);
	}

	public void finishProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Plays the clear sound and fades the screen; onAlpha255 runs when the fade is full.
	 */
	public void startMazeClearAnim(final Runnable onAlpha255) {
		Sound.playClearSound();
		surfaceDrawView.setScreenEffect(new ScreenEffect(new ScreenEffect.Callback() {
			@Override
			public void onAlpha255() {
				onAlpha255.run();
			}

			@Override
			public void onFinished() {
				surfaceDrawView.setScreenEffect(null);
			}
		}, 255, 255, 255));
	}

	public boolean isThisMapCleared(String mapName) {
		return pref.getBoolean("cleared_" + mapName, false);
	}

	public void saveClearedMap(String mapName) {
		// commit writes synchronously and returns only after the write, so a value saved here can
		// be read back at once, as the tests do.
		pref.edit().putBoolean("cleared_" + mapName, true).commit();
	}

	public int getClearedMazeIndex(String mapName) {
		// -1 means no maze of this map has been cleared yet; 0 means the first maze has been
		// cleared.
		return pref.getInt("clearedMazeIndex_" + mapName, -1);
	}

	public void saveClearedMazeIndex(String mapName, int index) {
		pref.edit().putInt("clearedMazeIndex_" + mapName, index).commit();
	}

	public void saveCurrentMap(String mapName) {
		pref.edit().putString("currentMap", mapName).commit();
	}

	public void saveCurrentMazeIndex(int index) {
		pref.edit().putInt("currentMazeIndex", index).commit();
	}

	public void saveStageBeforeFairytale(String mapName) {
		pref.edit().putString("stageBeforeFairytale", mapName).commit();
	}

	public String getStageBeforeFairytale() {
		return pref.getString("stageBeforeFairytale", null);
	}
}
