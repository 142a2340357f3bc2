/*
 * Shows one world map of maze stages, walks the player's character between stages, and then hands
 * control to a Maze that is built off the handler thread. The constructor places one MazeBtn per
 * MazeData using the map image scale, dims locked buttons, and wires the back and next buttons so
 * that they queue a map switch on the draw view's render thread. Tapping a stage locks maze taps,
 * MapCharacter walks button by button along the order index, and on arrival a worker thread builds
 * the Maze, which the update queue installs through setActiveMaze. While activeMaze is set,
 * render, update, touch and back key go to it. finishOnThisThread recycles the bitmaps and must
 * come last.
 */
package com.example.maze.maze;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.example.maze.activity.GameActivity;
import com.example.maze.util.BitmapSwitcher;
import com.example.maze.util.Btn;
import com.example.maze.util.Const;
import com.example.maze.util.DataManager;
import com.example.maze.util.MazeBtn;
import com.example.maze.util.MyRunnable;
import com.example.maze.util.MyUpdatable;

public class Map implements MyUpdatable {

	private GameActivity gameActivity;

	private MapData mapData;

	private Bitmap[] btnImgs;

	private Paint paint;
	private float backgroundY;// drawviewの上から何ピクセルずらして描画するか
	private Bitmap mapimg;
	private MazeBtn[] mazeBtns;

	private MapCharacter mapCharacter;
	private Maze activeMaze;
	/**
	 * Set by either finish method. Once true, render, update and onTouch do nothing, because the
	 * bitmaps and buttons they use are recycled and nulled.
	 */
	private boolean isFinished=false;
	/**
	 * Read once from saved progress at construction. It decides whether the next button is
	 * enabled, and it stops saveClearedMazeIndex from writing progress again.
	 */
	private boolean isAlreadyCleared = false;

	/**
	 * Screen width divided by map image width. It is applied as the canvas matrix when the map,
	 * its buttons and the character are drawn.
	 */
	private float globalscale = 1f;

	/**
	 * Map image width over the map data's large side. It converts MazeData map coordinates,
	 * character speed and button margin into image pixels. Example: a 1024-pixel-wide image for
	 * data of side 512 gives 2.
	 */
	float scaleFromOriginalImageSize = 1f;

	private Btn backBtn = null;
	private Btn nextBtn = null;

	private Matrix canvasmat = new Matrix();

	/**
	 * Cleared when a maze button is tapped. It is set again after the maze has loaded, or right
	 * away if the tapped stage is locked, so only one walk-and-load runs at a time.
	 */
	private boolean canTouchMazeBtn = true;
	/**
	 * Set false by the first back or next tap, and nothing in this class sets it back, so each Map
	 * instance performs at most one switch from these buttons.
	 */
	private boolean canTouchSystemBtn = true;
	/**
	 * Holds the saved cleared index plus one, which is the highest button index the character may
	 * walk to. Example: a saved value of 2 gives 3, so buttons 0 to 3 are reachable.
	 */
	private int clearedMazeIndex = 0;
	
	public interface Callback {
		public abstract void clear(Map map);
	}

	public Map(Callback callback, GameActivity gameActivity, MapData mapData,
			Bitmap mapimg, Bitmap[] charbms, Bitmap[] btnImgs,
			Bitmap backBtnImg, Bitmap nextBtnImg,
			int oneLargeSideSizeOfMapData,// マップの大きさが正方形ではないことを想定 マップのちょっとしたデータを見ておく必要あり
			Point size) {
		this.gameActivity = gameActivity;
		this.mapData = mapData;

		isAlreadyCleared = gameActivity.isThisMapCleared(getName());
		// The plus one makes the stage right after the last cleared one playable. setDestBtn and
		// saveClearedMazeIndex compare against this value.
		clearedMazeIndex = gameActivity.getClearedMazeIndex(getName())+1;
		
		this.mapimg = mapimg;
		// Example: a 1080-pixel-wide screen and a 540-pixel-wide image give 2.
		globalscale = (float) (size.x) / mapimg.getWidth();// 横に最大に合わせるスケーリング
		// Screen height minus the scaled image height. The same offset is added to every maze
		// button's y.
		backgroundY = size.y - mapimg.getHeight() * globalscale;// 画面下端に設置
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Bitmap filtering smooths the image when the canvas matrix scales it.
		paint.setFilterBitmap(true);

		scaleFromOriginalImageSize = (float) (mapimg.getWidth())
				/ (float) (oneLargeSideSizeOfMapData);

		MazeData[] mazeData = mapData.getMazeData();
		this.btnImgs = btnImgs;
		mazeBtns = new MazeBtn[mazeData.length];
		for (int i = 0; i < mazeData.length; i++) {
			final int btnIndex = i;
			float widthOnMap = btnImgs[i].getWidth();// btnImgsのsize==mazeDataAr.sizeが保証されているため
			float heightOnMap = btnImgs[i].getHeight();
			// Each position is the MazeData map coordinate times scaleFromOriginalImageSize, with
			// y shifted by backgroundY. The size is the button image's own pixel size.
			mazeBtns[i] = new MazeBtn(mazeData[i],
					btnImgs[i],
					mazeData[i].getxOnMap() * scaleFromOriginalImageSize,
					mazeData[i].getyOnMap() * scaleFromOriginalImageSize
							+ backgroundY, widthOnMap, heightOnMap);
			mazeBtns[btnIndex].print();
			mazeBtns[btnIndex].setOnClickListener(new Btn.OnClickListener() {

				@Override
				public void onClick(Btn sender) {
					// Ignores taps while an earlier walk or load is still running.
					if (canTouchMazeBtn == false) {
						return;
					}
					canTouchMazeBtn = false;
					// ボタン状態をリセット
					for (int i = 0; i < mazeBtns.length; i++) {
						mazeBtns[i].resetBtnState();
					}
					// 処理
					// Created on the clicking thread, so everything posted below returns to that
					// thread.
					final Handler handler = new Handler();
					// The runnable runs once the character reaches this button, from
					// MapCharacter.update, or immediately if it already stands there. For a locked
					// stage it never runs, and only the touch lock is released.
					mapCharacter.setDestBtn(btnIndex, new MyRunnable() {
						@Override
						public void run(String str) {
							// キャラの移動が終わったらこの中の処理をする

							// nextMazeを用意するスレッドを立てる　これをやらないとキャラ移動後カクつく

							handler.post(new Runnable() {
								@Override
								public void run() {
									// The loading dialog is shown on the handler thread before the
									// worker thread starts building the maze.
									gameActivity.startProgress("", "loading…");
							
									new Thread(new Runnable() {
										@Override
										public void run() {
											// makeMaze receives this button's MazeData. Its
											// callbacks decide what happens when the maze is left
											// (discard) or solved (clear).
											Maze nextMaze = DataManager
													.makeMaze(mapData.getMazeData()[btnIndex],
															gameActivity,
															new Maze.Callback() {
																@Override
																public void discard() {
																	// setActiveMaze(null) finishes the maze and switches
																	// the game mode back to Map.
																	setActiveMaze(null);
																}

																@Override
																public void clear(
																		final Maze maze) {

																	// ここでいいの？もう少し後にした方がいいのでは？
																	saveClearedMazeIndex(btnIndex);
																	// Re-dims the buttons from the progress just saved,
																	// so the newly unlocked stage shows normal colors.
																	resetMazeBtnColorFilter();

																	final String nextMapName = maze
																			.getMazedata()
																			.getNextMapName();
																	// A maze with no next map name returns to this map.
																	// One with a name ends this map, plays its finish
																	// cut scene, and then moves to that map.
																	if (nextMapName == null) {
																		setActiveMaze(null);
																	} else {
																		// Records the whole map as cleared before switching,
																		// so the next Map built for it enables its next
																		// button.
																		gameActivity
																				.saveClearedMap(getName());
																		GameActivity
																				.getSurfaceDrawView()
																				.queueRenderEvent(
																						new MyRunnable() {
																							@Override
																							public void run(
																									String str) {
																								// Releases this map's bitmaps on the render thread
																								// before the cut scene takes over.
																								finishOnThisThread();
																								// ここに　finish　の表明が来てもおかしくない
																								CutScene finishCutScene = maze
																										.getMazedata()
																										.makeFinishCutScene(
																												gameActivity,
																												new CutScene.ClearCB() {

																													@Override
																													public void clear(
																															final CutScene cutScene) {
																														// これはrender
																														// threadから呼ばれることが前提
																														GameActivity
																																.getSurfaceDrawView()
																																.queueRenderEvent(
																																		new MyRunnable() {
																																			@Override
																																			public void run(
																																					String str) {
																																				cutScene.finishOnThisThread();
																																				// The outside map leads to the first map-select
																																				// scene instead of to another map.
																																				if (getName()
																																						.equals("outside")) {
																																					gameActivity
																																							.setMapSelectScene(DataManager
																																									.makeMapSelectScene(
																																											gameActivity,
																																											Const.ALL_MAPSELECTSCENE_NAMES_ORDERED[0]));
																																					return;
																																				}
																																				// The next map starts from its first maze. When that
																																				// map is fairytale, the current map is stored so
																																				// fairytale's back button can return here.
																																				gameActivity
																																						.saveCurrentMazeIndex(0);
																																				gameActivity
																																						.saveCurrentMap(nextMapName);
																																				if (nextMapName
																																						.equals("fairytale")) {
																																					gameActivity
																																							.saveStageBeforeFairytale(getName());
																																				}
																																				gameActivity
																																						.setMap(nextMapName);
																																			}
																																		});
																													}
																												});
																								gameActivity
																										.setCutScene(finishCutScene);
																							}
																						});
																	}
																}
															});
											// nextMazeを作れなかった時
											if(nextMaze == null){
												Log.e("", "nextMaze == null");
											}
											// nextMazeがnullじゃない場合だけでいいよ？
											GameActivity.getSurfaceDrawView().queueUpdateEvent(new MyRunnable() {
												
												@Override
												public void run(String str) {
													// Installing the maze switches render, update and
													// touch over to it and records its order index as
													// the current maze.
													Log.i("Map Btn.OnClickListener","setActiveMaze(nextMaze) from " + str);
													// updateThreadでここ来なさい
													setActiveMaze(nextMaze);
													// ここで progress bar をdismissという形にして、
													// その後マップのタッチのロックを解除した方が正しい
													handler.post(new Runnable() {

														@Override
														public void run() {
															// progress bar をdismiss
															gameActivity.finishProgress();
															// タッチロック解除
															canTouchMazeBtn = true;

														}
													});
												}
											});

										}

									}).start();
								}
							});

						}
					});

				}
			});
		}
		// Must run after mazeBtns is filled, because it sets each button's dimmed or normal
		// filter.
		resetMazeBtnColorFilter();
		// Created after the buttons so its speed can use scaleFromOriginalImageSize. Its current
		// button is set by setCharacterPosOnMazeBtn, or defaults to the first button on the first
		// tap.
		mapCharacter = new MapCharacter(charbms);

		// 引数に持つべき
		final float btn_margin = 20 * scaleFromOriginalImageSize;// 画面端からのマージン

		backBtn = new Btn(backBtnImg, btn_margin, btn_margin,
				backBtnImg.getWidth(), backBtnImg.getHeight());
		// Places the next button in the top-right corner: screen width minus its own width and the
		// margin.
		nextBtn = new Btn(nextBtnImg, size.x - nextBtnImg.getWidth()
				- btn_margin, btn_margin, nextBtnImg.getWidth(),
				nextBtnImg.getHeight());

		// Fixed map order used by both system buttons. Back goes one entry left and next goes one
		// entry right.
		final String[] mapName1to4 = { "house", "outside", "world",
				"fairytale" };
		// The first map has no previous map, so its back button is only dimmed and gets no
		// listener.
		if (getName().equals(mapName1to4[0])) {
			backBtn.setDefaultFilter(new LightingColorFilter(0xff666666, 0));
		} else {
			backBtn.setOnClickListener(new Btn.OnClickListener() {

				@Override
				public void onClick(Btn sender) {
					if (canTouchSystemBtn) {
						canTouchSystemBtn = false;
						// Clears the other button's pressed state so it is not left highlighted
						// while the map switches.
						nextBtn.resetBtnState();
						
						// Leaving the map resets the saved maze position to the first maze.
						gameActivity.saveCurrentMazeIndex(0);
						
						String mapName = getName();
						// From fairytale, back returns to whichever map was stored on the way in,
						// not to the previous list entry.
						if (mapName.equals(mapName1to4[mapName1to4.length - 1])) {
							GameActivity.getSurfaceDrawView()
									.queueRenderEvent(new MyRunnable() {
										@Override
										public void run(String str) {
											finishOnThisThread();
											gameActivity
													.setMap(gameActivity
															.getStageBeforeFairytale());
										}
									});
							return;
						}
						// ancient is not in mapName1to4, so its back target is chosen here.
						if (mapName.equals("ancient")) {
							GameActivity.getSurfaceDrawView()
									.queueRenderEvent(new MyRunnable() {
										@Override
										public void run(String str) {
											finishOnThisThread();
											gameActivity.setMap("outside");
										}
									});
						} else {
							// Starts at 1 because entry 0 has no previous map. A name found
							// nowhere in the list does nothing.
							for (int i = 1; i < mapName1to4.length; i++) {
								if (mapName.equals(mapName1to4[i])) {
									final int nameIndex = i;
									GameActivity.getSurfaceDrawView()
											.queueRenderEvent(new MyRunnable() {
												@Override
												public void run(String str) {
													finishOnThisThread();
													gameActivity
															.setMap(mapName1to4[nameIndex - 1]);
												}
											});
									break;
								}
							}
						}
					}
				}
			});

		}
		// Next is enabled only for maps already cleared when this instance was built, and never on
		// fairytale.
		if (!isAlreadyCleared || getName().equals("fairytale")) {
			nextBtn.setDefaultFilter(new LightingColorFilter(0xff666666, 0));
		} else {
			nextBtn.setOnClickListener(new Btn.OnClickListener() {

				@Override
				public void onClick(Btn sender) {
					if (canTouchSystemBtn) {
						canTouchSystemBtn = false;
						backBtn.resetBtnState();
						
						gameActivity.saveCurrentMazeIndex(0);
						
						if (isAlreadyCleared) {
							String mapName = getName();
							// outside leads to the first map-select scene, matching what its
							// finish cut scene does.
							if (mapName.equals("outside")) {
								GameActivity.getSurfaceDrawView()
										.queueRenderEvent(new MyRunnable() {
											@Override
											public void run(String str) {
												finishOnThisThread();
												gameActivity
														.setMapSelectScene(DataManager
																.makeMapSelectScene(
																		gameActivity,
																		Const.ALL_MAPSELECTSCENE_NAMES_ORDERED[0]));
											}
										});
								return;
							}
							// world and ancient both lead to fairytale, and each records itself as
							// the stage to return to.
							if (mapName.equals("world")) {
								GameActivity.getSurfaceDrawView()
								.queueRenderEvent(new MyRunnable() {
									@Override
									public void run(String str) {
										finishOnThisThread();
										gameActivity.setMap("fairytale");
										gameActivity.saveStageBeforeFairytale("world");
									}
								});
							} else {
								if (mapName.equals("ancient")) {
									GameActivity.getSurfaceDrawView()
											.queueRenderEvent(new MyRunnable() {
												@Override
												public void run(String str) {
													finishOnThisThread();
													gameActivity.setMap("fairytale");
													gameActivity.saveStageBeforeFairytale("ancient");
												}
											});
									return;
								} else {
									// Stops before the last entry, fairytale, so the index plus
									// one stays inside the array. A name not in the list does
									// nothing.
									for (int i = 0; i < mapName1to4.length - 1; i++) {
										if (mapName.equals(mapName1to4[i])) {
											final int nameIndex = i;
											GameActivity
													.getSurfaceDrawView()
													.queueRenderEvent(
															new MyRunnable() {
																@Override
																public void run(
																		String str) {
																	finishOnThisThread();
																	gameActivity
																			.setMap(mapName1to4[nameIndex + 1]);
																}
															});
											break;
										}
									}
								}

							}
						}
					}
				}
			});

		}
	}

	/*
	 * このmapが所属しているdrawviewのrenderthreadでのみ呼んで下さい。
	 * 
	 * 例えば、onClickBack　から呼んではいけない。
	 */
	public void finishOnRenderThread() {
		if(isFinished){
			Log.e("Map finish", "this instance already finished");
		}
		// Only flags the map and queues the release. The bitmaps are freed when the render thread
		// runs that event.
		isFinished = true;
		GameActivity.getSurfaceDrawView().queueRenderEvent(new MyRunnable() {
			@Override
			public void run(String str) {
				Log.i("Map finish", "releaseRenderResource from " + str);
				finishOnThisThread();
			}
		});
	}

	/*
	 * finish for this thread 一番最後に呼ぶこと
	 */
	public void finishOnThisThread() {
		if(isFinished){
			Log.e("Map finish", "this instance already finished");
		}
		isFinished = true;
		// Recycles every bitmap this map owns: the map image, the character frames, the maze
		// button images, and then the back and next buttons. A later draw of these would fail,
		// which is why render checks isFinished.
		mapimg.recycle();
		mapimg = null;
		for (int i = 0; i < mapCharacter.charbms.length; i++) {
			mapCharacter.charbms[i].recycle();
			mapCharacter.charbms[i] = null;
		}
		mapCharacter.charbms = null;
		for (int i = 0; i < btnImgs.length; i++) {
			btnImgs[i].recycle();
			btnImgs[i] = null;
		}
		btnImgs = null;
		// An open maze is released on the same thread together with the map.
		if (activeMaze != null) {
			activeMaze.finishOnThisThread();
		}

		backBtn.recycle();
		backBtn = null;
		nextBtn.recycle();
		nextBtn = null;
		System.gc();
	}

	public void print() {
		Log.i("Map print", "mapimg w, h: " + mapimg.getWidth() + ", "
				+ mapimg.getHeight() + "\nglobalscale: " + globalscale
				+ "\nyOnDrawview: " + backgroundY);
	}

	@Override
	public void render(Canvas c) {
		if(isFinished == false ){
			if (activeMaze == null) {
				// The map, maze buttons and character are drawn in image coordinates scaled by
				// globalscale.
				canvasmat.setScale(globalscale, globalscale);
				c.setMatrix(canvasmat);
				// 背景描画
				c.drawBitmap(mapimg, 0, backgroundY, paint);
				for (int i = 0; i < mazeBtns.length; i++) {
					mazeBtns[i].render(c);
				}
				// キャラ描画
				mapCharacter.render(c);

				// SystemBtn系の描画
				c.setMatrix(null);
				backBtn.render(c);
				nextBtn.render(c);
			} else {
				// While a maze is open, it is drawn in place of the map.
				activeMaze.render(c);
			}
		}
	}

	@Override
	public void update() {
		if(isFinished == false){
			if (activeMaze != null) {
				activeMaze.update();
			} else {
				// ボタン類の処理では、drawview.queueRenderevent()はまだしない
				mapCharacter.update();
			}
		}
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		if(isFinished == false){
			// An open maze gets every touch.
			if (activeMaze != null) {
				return activeMaze.onTouch(event);
			} else {
				if (canTouchMazeBtn == false) {
					return false;
				}
				// The first maze button that reports the touch consumes it. Back and next only see
				// events no maze button took, and their result is not returned.
				for (int i = 0; i < mazeBtns.length; i++) {
					boolean re = mazeBtns[i].onTouch(event);
					if (re == true) {
						return true;
					}
				}
				backBtn.onTouch(event);
				nextBtn.onTouch(event);
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean processed = false;
		// The back key is consumed only while a maze is open. On the map itself the method returns
		// false, so the caller handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (activeMaze != null) {
				onClickBack();
				processed = true;
			}
		}
		return processed;
	}

	public void onClickBack() {
		if (activeMaze != null) {
			// localから呼んでも問題ないか、glRenderer/view/activityどこから呼んでも問題なさそう
			activeMaze.discard();
		}
	}

	/**
	 * Forces the open maze to clear. Returns false when only the map is showing.
	 */
	public boolean onClickClear() {
		boolean processed = false;
		if (activeMaze != null) {
			activeMaze.clear();
			processed = true;
		}
		return processed;
	}

	/**
	 * Walks the character between maze buttons one neighbouring button at a time, and runs the
	 * tap's runnable when the target is reached.
	 */
	private class MapCharacter {
		private float x, y;
		/**
		 * Overwritten by the constructor with 10 times scaleFromOriginalImageSize, in image pixels
		 * per update.
		 */
		private float moveSpd = 8888;
		private float xSpd = 0, ySpd = 0;
		private PointF destPos;
		private BitmapSwitcher bitmapSwitcher;
		private Bitmap[] charbms;

		/**
		 * destBtn is the final target of the current walk and is null when idle. nowBtn is the
		 * button the current leg heads to, or the button stood on when idle.
		 */
		private MazeBtn destBtn;
		private MazeBtn nowBtn;
		private MyRunnable destBtnRunnable;

		public MapCharacter(Bitmap[] bitmaps) {
			charbms = bitmaps;
			bitmapSwitcher = new BitmapSwitcher(charbms, 50);
			moveSpd = 10 * scaleFromOriginalImageSize;
		}

		public void render(Canvas c) {
			Bitmap renderBm = bitmapSwitcher.getRenderBmp();
			c.drawBitmap(renderBm, x - renderBm.getWidth() / 2.f, y
					- renderBm.getHeight() / 2f, paint);
		}

		public void update() {
			bitmapSwitcher.update();
			if (destPos != null) {
				// Each axis moves by its own speed and snaps to the target once the remaining
				// distance is one step or less, so it never overshoots.
				if (destPos.x != x) {
					float dif = destPos.x - x;
					if (Math.abs(dif) <= xSpd) {
						x = destPos.x;
					} else {
						x += Math.signum(dif) * xSpd;
					}
				}
				if (destPos.y != y) {
					float dif = destPos.y - y;
					if (Math.abs(dif) <= ySpd) {
						y = destPos.y;
					} else {
						y += Math.signum(dif) * ySpd;
					}
				}
				// On arrival, nowBtn already points at the reached button, because moveToNextBtn
				// sets it when a leg starts.
				if (destPos.x == x && destPos.y == y) {
					setDestPos(null);
					if (nowBtn == destBtn) {
						destBtn = null;
						destBtnRunnable.run("MapCharacter update");
						destBtnRunnable = null;
					} else {
						moveToNextBtn();
					}
				}
			}
		}

		/**
		 * Splits moveSpd between the axes in proportion to each axis's distance, so both reach the
		 * target on the same update. Example: moveSpd 10, dx 30 and dy 10 give xSpd 7.5 and ySpd
		 * 2.5, which is four updates on each axis.
		 */
		private void setDestPos(PointF p) {
			destPos = p;
			if (destPos == null) {
				xSpd = 0f;
				ySpd = 0f;
			} else {
				float moveLength = Math.abs(destPos.x - x)
						+ Math.abs(destPos.y - y);
				xSpd = moveSpd * (Math.abs(destPos.x - x) / moveLength);
				ySpd = moveSpd - xSpd;
			}
		}

		private int moveDirection = 0;// 今どのmazeBtnIndexの方向へ進もうとしているのかを持つ

		private void setDestBtn(int ind, MyRunnable e) {
			// Taps made while a walk is under way are ignored.
			if (destBtn == null) {
				// Beyond the playable range, nothing moves, the runnable is dropped and taps are
				// allowed again.
				if (clearedMazeIndex < ind) {
					canTouchMazeBtn = true;// タッチロック解除
					return;
				}
				if (nowBtn == null) {
					nowBtn = mazeBtns[0];
				}
				if (mazeBtns[ind] == nowBtn) {
					// 今いる場所をダブルクリックした時、キャラが動かない例外を処理
					e.run("MapCharacter update");
				} else {
					destBtn = mazeBtns[ind];
					destBtnRunnable = e;
					// Direction follows the order index. Example: standing on order 1 and tapping
					// order 3 sets 1, and the walk goes from 1 to 2 to 3.
					if (destBtn.getMazeData().getOrderIndex() > nowBtn
							.getMazeData().getOrderIndex()) {
						moveDirection = 1;
					} else if (destBtn.getMazeData().getOrderIndex() < nowBtn
							.getMazeData().getOrderIndex()) {
						moveDirection = -1;
					} else {
						moveDirection = 0;
						Log.e("Map setDestBtn",
								"destBtn.getMazeData().getOrderIndex() = nowBtn.getMazeData().getOrderIndex()");
					}
					moveToNextBtn();
				}
			}
		}

		/**
		 * Uses order index plus direction as an index into mazeBtns, so each button's order index
		 * is expected to equal its array position.
		 */
		private void moveToNextBtn() {
			int nowIndex = nowBtn.getMazeData().getOrderIndex();
			int nextIndex = nowIndex + moveDirection; // nowBtnMazeDataのindex+moveDirectionが次の行き先
			setDestPos(new PointF(mazeBtns[nextIndex].getCenterX(),
					mazeBtns[nextIndex].getCenterY()));
			nowBtn = mazeBtns[nextIndex];
		}
	}

	/**
	 * A previous maze is finished before it is replaced. A non-null maze stores its order index as
	 * the current maze and switches to Maze mode, while null switches to Map mode.
	 */
	public void setActiveMaze(Maze activeMaze) {
		if (this.activeMaze != null) {
			this.activeMaze.finish();
		}
		this.activeMaze = activeMaze;
		if (this.activeMaze != null) {
			gameActivity.saveCurrentMazeIndex(activeMaze.getMazedata()
					.getOrderIndex());
			gameActivity.setCurrentGameMode(GameActivity.GameMode.Maze);
			
		} else {

			gameActivity.setCurrentGameMode(GameActivity.GameMode.Map);
		}
	}

	public MapData getMapData() {
		return mapData;
	}

	public float getGlobalscale() {
		return globalscale;
	}

	public float getyOnDrawview() {
		return backgroundY;
	}

	/**
	 * Picks the button whose maze name matches, taking the last match if there are several and
	 * falling back to the first button. Its click is posted to handler instead of being called
	 * directly.
	 */
	public void loadFirstMaze(Handler handler, String firstMazeFileNameWithoutExt) {
		//どのmazeか探索
		MazeBtn tmpMazeBtn = mazeBtns[0];
		for(int i=0;i<mazeBtns.length;i++){
			if(mazeBtns[i].getMazeData().isNameEquals(firstMazeFileNameWithoutExt)){
				tmpMazeBtn = mazeBtns[i];
			}
		}
		// 見つけたボタンをクリックしてロード
		final MazeBtn loadMazeBtn = tmpMazeBtn;
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				loadMazeBtn.onClick();
			}
		});
	}

	public void resetMazeBtnColorFilter(){
		// Reads the saved index, not the field, and dims every button more than one past it.
		// Example: a saved value of 2 leaves buttons 0 to 3 normal and dims 4 onward.
		int clearedMazeIndex = gameActivity.getClearedMazeIndex(mapData.getName());
		for (int i = 0; i < mazeBtns.length; i++) {
			if(i > clearedMazeIndex + 1){
				//1つ先のマップまでプレイできるようにするため +1
				mazeBtns[i].setDefaultFilter(new LightingColorFilter(0xff666666, 0));
			}else{
				mazeBtns[i].setDefaultFilter(null);
			}
		}
		
	}

	public String getName() {
		return mapData.getName();
	}

	/*
	 * 現在位置のボタンと、そのあとの3つにボタンがまとまっている場合 キャラの移動が一瞬にみえるから非推奨
	 */
	public void setCharacterPosOnMazeBtn(int mazeBtnIndex) {
		// Indices past the end are clamped to the last button. The character jumps there without
		// walking, and that button becomes its current one.
		if(mazeBtnIndex >= mazeBtns.length){
			mazeBtnIndex = mazeBtns.length - 1;
		}
		mapCharacter.x = mazeBtns[mazeBtnIndex].getCenterX();
		mapCharacter.y = mazeBtns[mazeBtnIndex].getCenterY();
		mapCharacter.nowBtn = mazeBtns[mazeBtnIndex];
	}

	// index が clearedMazeIndexよりも小さい場合は、すでにクリア済みなので保存する必要なし
	private void saveClearedMazeIndex(int fi) {
		// Writes only for maps not yet fully cleared, and only when fi is past the saved index.
		// Example: saved 2 gives a field of 3; clearing button 3 saves 3 and the field becomes 4,
		// while clearing button 1 saves nothing.
		if (isAlreadyCleared == false && clearedMazeIndex <= fi) {
			gameActivity.saveClearedMazeIndex(getName(), fi);
			clearedMazeIndex = gameActivity.getClearedMazeIndex(getName())+1;
		}
	}
}
