/*
 * Loads and scales the bitmap assets for each game screen and builds the matching screen objects:
 * the stage map, a single maze, a cut scene and the map-select scene. Every builder follows the
 * same pattern. It reads one reference image's bounds, picks a sample size from the display width,
 * and derives a scale factor so that image spans the screen width. It then reuses those options
 * and that factor for every related image, so all pieces keep their proportions. Asset errors are
 * printed and the builder returns null.
 */
package com.example.maze.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;

import com.example.maze.activity.GameActivity;
import com.example.maze.maze.CutScene;
import com.example.maze.maze.Map;
import com.example.maze.maze.MapData;
import com.example.maze.maze.MapSelectScene;
import com.example.maze.maze.Maze;
import com.example.maze.maze.MazeData;

import java.io.IOException;

/**
 * Static-only helper; the private constructor stops instances from being created.
 */
public class DataManager {
	private DataManager(){
		
	}
	public static String[] cutscenes = {
		"intro"
	};
	/**
	 * Builds a MapData for the given name and fills it from XML through XmlParser before returning
	 * it.
	 */
	public static MapData makeMapData(String mapname ,GameActivity activity){
		MapData mapData = new MapData(mapname);
		XmlParser.parseMapData(activity,mapData);
		mapData.print();
		return mapData;
	}
	/**
	 * Returns null if any asset fails to open, since the Map is only constructed after every
	 * bitmap has loaded.
	 */
	public static Map makeMap(MapData mapData,GameActivity activity,Map.Callback callback){
		Map map = null;
		try {
			AssetManager assetManager = activity.getAssets();
			Point displaySize = Utils.getDisplaySize(activity);
			
			int mapIndex = mapData.getIndex();
			
			// Each stage keeps its assets under a folder named after the map index, e.g. index 2
			// gives "stage/stage2/".
			String stageFolder = "stage/stage" + mapIndex + "/";
			
			
			BitmapFactory.Options opt = Utils.makeBmpOptionsLoadedDecodeBounds(assetManager.open(  stageFolder+"map.png"   ));
				int originalImageWidth = opt.outWidth;
				// Sample size is the whole-number ratio of image width to screen width, or 1 below
				// a ratio of 2; e.g. 2160 on 1080 gives 2, but 1600 on 1080 gives 1.
				opt.inSampleSize=(opt.outWidth/displaySize.x)>=2 ? (opt.outWidth/displaySize.x) : 1;//inSampleSizeを4に増やすとbitmapは縦横それぞれ1/4に減る
				opt.inJustDecodeBounds = false;
			Bitmap mapbm = BitmapFactory.decodeStream(assetManager.open(  stageFolder+"map.png"   ), null, opt);
				// Scale that makes the decoded map exactly as wide as the screen; the same factor
				// is applied to every bitmap below.
				float mul = (float) displaySize.x / mapbm.getWidth();
			mapbm = Utils.cvtScaledBitmap(mapbm, mul);
						
			Bitmap[] charbms = new Bitmap[2];
			for (int i = 0; i < charbms.length; i++) {
				charbms[i] = BitmapFactory.decodeStream(assetManager.open(  "char_"+(i+1)+".png"   ), null, opt);
				charbms[i] = Utils.cvtScaledBitmap(charbms[i], mul);
			}
			
			// One icon per maze in the map, read from files numbered from 1, e.g. "1_3.png" for
			// the third maze of map 1.
			Bitmap[] btmImgs = new Bitmap[mapData.getMazeData().length];
			for (int i = 0; i < btmImgs.length; i++) {
				btmImgs[i] = BitmapFactory.decodeStream(assetManager.open( stageFolder+"icon/" + mapIndex+ "_" + (i+1)   + ".png"), null, opt);
				btmImgs[i] = Utils.cvtScaledBitmap(btmImgs[i], mul);
			}
			Bitmap backBtnImg = BitmapFactory.decodeStream(assetManager.open(  "back_off"+".png"   ), null, opt);
			backBtnImg = Utils.cvtScaledBitmap(backBtnImg, mul);

			Bitmap nextBtnImg = BitmapFactory.decodeStream(assetManager.open(  "next_off"+".png"   ), null, opt);
			nextBtnImg = Utils.cvtScaledBitmap(nextBtnImg, mul);

			// The map receives the width from before sampling as well as the display size.
			map = new Map(callback,activity, mapData,mapbm, charbms, btmImgs,backBtnImg,nextBtnImg, originalImageWidth, displaySize);
		} catch (IOException e) {
			if(map != null){
				map.finishOnRenderThread();
			}
			e.printStackTrace();
		}

		return map;
	}
	public static Maze makeMaze(MazeData mazedata,GameActivity activity,Maze.Callback callback){
		Maze maze = null;
		try {
			AssetManager assetManager = activity.getAssets();
			Point displaySize = Utils.getDisplaySize(activity);
			
			int mapIndex = mazedata.getMapIndex();
			// Order index is zero-based while the asset file names start at 1.
			int mazeIndex = mazedata.getOrderIndex()+1;
			
			String stageFolder = "stage/stage" + mapIndex + "/";
			
			// The colour image of the maze sets the sample size and the scale factor for every
			// bitmap of this maze.
			BitmapFactory.Options opt = Utils.makeBmpOptionsLoadedDecodeBounds(assetManager.open(stageFolder+ "color/" + mapIndex+ "_m" + mazeIndex   + ".png"));
			
				int originalImageWidth = opt.outWidth;
				opt.inSampleSize=(opt.outWidth/displaySize.x)>=2 ? (opt.outWidth/displaySize.x) : 1;//inSampleSizeを4に増やすとbitmapは縦横それぞれ1/4に減る
				opt.inJustDecodeBounds = false;
			Bitmap mazebm = BitmapFactory.decodeStream(assetManager.open(stageFolder+ "color/" + mapIndex+ "_m" + mazeIndex   + ".png"), null, opt);

				float mul = (float) displaySize.x / mazebm.getWidth();
			mazebm = Utils.cvtScaledBitmap(mazebm, mul);

			Bitmap edgebm = BitmapFactory.decodeStream(assetManager.open(  stageFolder+ "edge/" + mapIndex+ "_b" + mazeIndex   + ".png"), null, opt);
			edgebm = Utils.cvtScaledBitmap(edgebm, mul);
			
			Bitmap[] charbms = new Bitmap[2];
			for (int i = 0; i < charbms.length; i++) {
				charbms[i] = BitmapFactory.decodeStream(assetManager.open(  "char_"+(i+1)+".png"   ), null, opt);
				charbms[i] = Utils.cvtScaledBitmap(charbms[i], mul);
			}
			Bitmap candybm = BitmapFactory.decodeStream(assetManager.open(  "candy.png"   ), null, opt);
			candybm = Utils.cvtScaledBitmap(candybm, mul);
			Bitmap backBtnbm = BitmapFactory.decodeStream(assetManager.open(  "back_off.png"   ), null, opt);
			backBtnbm = Utils.cvtScaledBitmap(backBtnbm, mul);
			Bitmap eraserbm = BitmapFactory.decodeStream(assetManager.open(  "icon_eraser.png"   ), null, opt);
			eraserbm = Utils.cvtScaledBitmap(eraserbm, mul);
			Bitmap glassbm = BitmapFactory.decodeStream(assetManager.open(  "glass_only.png"   ), null, opt);
			// The glass is drawn at twice the common scale; loupe and footprint use "mul * 2 / 2",
			// which equals mul.
			glassbm = Utils.cvtScaledBitmap(glassbm, mul * 2);
			Bitmap loupebm = BitmapFactory.decodeStream(assetManager.open("loupe.png"   ), null, opt);
			loupebm = Utils.cvtScaledBitmap(loupebm, mul * 2 / 2);
			// Mutable copy so the button version of the loupe can be rescaled without touching
			// loupebm.
			Bitmap loupeBtnBm = loupebm.copy(Bitmap.Config.ARGB_8888, true);
			// Scales the loupe button to the eraser icon's height, e.g. an eraser 60 high and a
			// loupe 120 high give 0.5.
			loupeBtnBm = Utils.cvtScaledBitmap(loupeBtnBm, (float) eraserbm.getHeight() / loupebm.getHeight());
			Bitmap footprintbm = BitmapFactory.decodeStream(assetManager.open("footprint.png"   ), null, opt);
			footprintbm = Utils.cvtScaledBitmap(footprintbm, mul * 2 / 2);
			maze = new Maze(callback,activity,mazedata, mazebm, edgebm, charbms, candybm, footprintbm, backBtnbm, eraserbm, glassbm,loupebm,loupeBtnBm, originalImageWidth, displaySize);
		} catch (IOException e) {
			if(maze != null){
				maze.finish();
			}
			e.printStackTrace();
		}
		return maze;
	}
	/**
	 * makeCutScene
	 * cutSceneNameのフォルダから読み込んで数字の小さい方からカットシーンを自動で作成します。
	 */
    public static CutScene makeCutScene(String cutSceneName,int cutsceneNum,Activity activity,CutScene.ClearCB callback,int inSampleSizePlus){
        // Stays null on every path, so an IOException makes the method return null.
        CutScene cutScene = null;

        try {
            AssetManager asset = activity.getAssets();
            Point displaySize = Utils.getDisplaySize(activity);
            Bitmap[] imgs = new Bitmap[cutsceneNum];

            String folderpath = "cutscene/" + cutSceneName + "/";

            // The first image sets the sample size and scale factor for the whole sequence.
            String filename = "01.png";
            BitmapFactory.Options opt = Utils.makeBmpOptionsLoadedDecodeBounds(asset.open(folderpath + filename));
            // Each retry after running out of memory raises the sample size by one.
            opt.inSampleSize = ((opt.outWidth / displaySize.x) >= 2 ? (opt.outWidth / displaySize.x) : 1) + inSampleSizePlus;//inSampleSizeを4に増やすとbitmapは縦横それぞれ1/4に減る
            // Width after sampling, using integer division, e.g. 2160 with sample size 2 gives
            // 1080, so mul becomes 1.0 on a 1080-wide screen.
            float originalImageWidth = opt.outWidth/opt.inSampleSize;
            float mul = (float) displaySize.x / originalImageWidth;
            for (int i = 0; i < imgs.length; i++) {
                // Images are read in order from "01.png" upward, one per index.
                filename = "0" + (i + 1) + ".png";
                imgs[i] = BitmapFactory.decodeStream(asset.open(folderpath + filename), null, opt);
                imgs[i] = Utils.cvtScaledBitmap(imgs[i], mul);
            }

            return new CutScene(imgs, displaySize, callback);
        } catch (IOException e) {
            e.printStackTrace();
            if(cutScene != null){
                cutScene.finish();
            }
        }catch(OutOfMemoryError oome){
            oome.printStackTrace();
            if(cutScene != null){
                cutScene.finish();
            }
            // Retries the whole load with one more step of down-sampling.
            return makeCutScene(cutSceneName, cutsceneNum, activity, callback, inSampleSizePlus+1);
        }
        return cutScene;
    }
	/**
	 * Builds a scene whose left and right screen halves each pick one map.
	 */
	public static MapSelectScene makeMapSelectScene(final GameActivity gameActivity,String scenename){
		try {
			AssetManager asset = gameActivity.getAssets();
			Point displaySize = Utils.getDisplaySize(gameActivity);
			String folderpath = "selectscene/"+scenename+"/";
			BitmapFactory.Options opt = Utils.makeBmpOptionsLoadedDecodeBounds(asset.open(folderpath+scenename+"_b.png"));
			float originalImageWidth = opt.outWidth;
			float mul = (float) displaySize.x / originalImageWidth;
			Bitmap backgroundbm = BitmapFactory.decodeStream(asset.open(folderpath+scenename+"_b.png"), null, opt);
			backgroundbm = Utils.cvtScaledBitmap(backgroundbm, mul);
			// Each button covers one half of the screen at full height.
			Btn[] btns = {
					new Btn(0xff0000, 0, 0, displaySize.x / 2, displaySize.y),
					new Btn(0x0000ff, displaySize.x / 2, 0, displaySize.x / 2, displaySize.y),
			};
			final MapSelectScene scene = new MapSelectScene(gameActivity,backgroundbm,btns);
			// Button index i selects name i: the left half gives "world" and the right half gives
			// "ancient".
			final String selectableMapNames [] = {
					"world",
					"ancient"
			};
			for(int i = 0;i < btns.length;i++){
				final int fi = i;
				btns[i].setOnClickListener(new Btn.OnClickListener() {
					@Override
					public void onClick(Btn btn) {
						// Created on the thread that handles the click, so the posted runnable
						// runs back on that thread.
						final Handler handler = new Handler();
						gameActivity.startProgress("","loading…");
						scene.finish();
					// Saving and loading the map run off the clicking thread while the progress
					// dialog is showing.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// A newly chosen map starts again at maze index 0.
							gameActivity.saveCurrentMazeIndex(0);
							gameActivity.saveCurrentMap(selectableMapNames[fi]);
							gameActivity.setMap(selectableMapNames[fi]);



							// The progress dialog is closed only after setMap returns.
							handler.post(new Runnable() {
								@Override
								public void run() {
									gameActivity.finishProgress();
								}
							});
						}
					}).start();
 					
				}});
			}
			return scene;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
