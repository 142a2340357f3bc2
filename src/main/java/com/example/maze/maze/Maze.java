/*
 * Runs one maze level on a canvas. It holds the maze image, a wall grid read from an edge bitmap,
 * a candy the player drags, a character that walks after the candy, three buttons and an optional
 * magnifier. A drag is limited by makePositionablePoint, which stops at wall cells. A candy move
 * can flag a destination behind it, and the character's per-frame update picks that up and walks
 * there. Reaching the goal calls clear once. finish flags the instance and queues bitmap release
 * on the render thread; after that, render, update and onTouch do nothing.
 */
package com.example.maze.maze;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.example.maze.activity.GameActivity;
import com.example.maze.util.BitmapSwitcher;
import com.example.maze.util.Btn;
import com.example.maze.util.MyRunnable;
import com.example.maze.util.MyUpdatable;

public class Maze implements MyUpdatable {
	private Bitmap mazeimg;
	private Bitmap edgeimg;
	/**
	 * Indexed [y][x] in maze-image pixels: 0 is open, 1 is wall, 2 is goal, as filled by makeWall.
	 */
	private byte[][] wall;
	private Bitmap pathimg;
	private Bitmap candyimg;
	private Bitmap glassimgOriginal;
	private Bitmap glassimg;
	private Bitmap loupeimg;
	private Bitmap footprintimg;
	private Paint pathpaint;
	private Paint paintGoal;
	private Point pp;
	private MazeData mazedata;
	private MazeCharacter character;
	private Btn eraserBtn;
	private Btn backBtn;
	private Btn loupeBtn;
	/**
	 * Top-left corner of the goal square in scaled maze coordinates; the square is goalSize on
	 * each side.
	 */
	private int goalX;
	private int goalY;
	private Candy candy;
	private float tXDif; // タッチ位置とキャンディー位置の差
	private float tYDif;
	private Path drawnPath;
	private Paint paintBmp;
	private Glass glass;
	private Matrix canvasmat = new Matrix();
	private Callback callback;
	private float pathStrokeWidth = 3.0f;
	private volatile boolean isFinished = false; // 可視性担保
	private float xOnDrawview;
	private float yOnDrawview;
	/**
	 * Ratio of the shown maze width to the original image width; start, goal and speed values from
	 * MazeData are in original pixels and are multiplied by it.
	 */
	float scaleFromOriginalImageSize = 1.0f;
	private float globalscale = 1.0f;
	private GameActivity gameActivity;
	/**
	 * Once true, onTouch swallows every touch, so the candy can no longer be moved.
	 */
	boolean isGoaled = false;
	private int goalSize = 100;
	/**
	 * Guards clear so the animation and callback start only once per instance.
	 */
	private boolean isClearMethodCalled = false;
	private boolean isGlassVisible = false;
	
	/**
	 * Receives the level result: clear after the clear animation is started, discard from the back
	 * button.
	 */
	public interface Callback {
		void clear(Maze maze);
		void discard();
	}

	public class Candy {
		private int x;
		private int y;
		private int preX;
		private int preY;
		private final int startX;
		private final int startY;
		private int halfW;
		private int halfH;
		/**
		 * Minimum movement in pixels, 20 scaled, before a new trail destination is handed to the
		 * character.
		 */
		private int prePosAssignThreshold;
		/**
		 * Ring buffer of footprints; nowFootprintIndex is the next slot to overwrite.
		 */
		private FootPrint[] footPrints = new FootPrint[10];
		private int nowFootprintIndex = 0;
		private final int footprinthalfW;
		private final int footprinthalfH;
		private int lastFootprintPosX;
		private int lastFootprintPosY;
		private int footprintLength;
		private boolean shouldPassMoveDest = false;
		
		public Candy(int newX, int newY) {
			startX = newX;
			x = newX;
			lastFootprintPosX = x;
			startY = newY;
			y = newY;
			lastFootprintPosY = y;
			halfW = (int)(candyimg.getWidth() / 2f);
			halfH = (int)(candyimg.getHeight() / 2f);
			prePosAssignThreshold = (int)(20 * scaleFromOriginalImageSize);
			
			footprinthalfW = (int)(footprintimg.getWidth() / 2f);
			footprinthalfH = (int)(footprintimg.getHeight() / 2f);
			
			for (int i=0; i<footPrints.length; i++) {
				footPrints[i] = new FootPrint(-900, -900, 0, 0);
			}

			// Kept as a squared length so it can be compared with a squared distance without a
			// square root. For example, a 20-pixel-tall footprint gives 400, then 480 after the
			// 1.2 factor, so footprints are about 21.9 pixels apart.
			footprintLength = footprintimg.getHeight() * footprintimg.getHeight();
			footprintLength = (int)(footprintLength*1.2f);
		}
		
		public void reset() {
			x = startX;
			lastFootprintPosX = x;
			y = startY;
			lastFootprintPosY = y;
			for (int i=0; i<footPrints.length; i++) {
				footPrints[i] = new FootPrint(-900, -900, 0, 0);
			}
		}
		
		public void draw(Canvas canvas) {
			canvas.drawBitmap(candyimg, x-halfW, y-halfH, paintBmp);
		}
		
		public void drawFootprint(Canvas canvas) {
			for (int i=0; i<footPrints.length; i++) {
				footPrints[i].draw(canvas);
			}
		}
		
		public void update() {
			for (int i=0; i<footPrints.length; i++) {
				footPrints[i].update();
			}
		}
		
		public void setPosition(int newX, int newY) {
			// preX/preY move only after the candy has gone more than the threshold from them, so
			// tiny drags do not re-target the character. The flag stays set until
			// getCharacterMoveDstPoint consumes it.
			if ( Math.abs(preX - x) > prePosAssignThreshold || Math.abs(preY - y) > prePosAssignThreshold ) {
				preX = x;
				preY = y;
				shouldPassMoveDest = true;
			}
			x = newX;
			y = newY;
			
			// lastFootprintPos is set to the current position on the first pass, so a second pass
			// measures zero distance and stops. Each call therefore lays at most one footprint.
			for (int i=0; i<10; i++) {
				int distanceFromLastFootprint =
						(candy.x-lastFootprintPosX)*(candy.x-lastFootprintPosX) +
						(candy.y-lastFootprintPosY)*(candy.y-lastFootprintPosY);
				if (distanceFromLastFootprint < footprintLength) { // 一定の距離離れたら次の足跡に移る
					break;
				}
				
				double angle = Math.atan2(candy.y-lastFootprintPosY, candy.x-lastFootprintPosX);
				float degree = 90 + (float)Math.toDegrees(angle);
				float rad = (float)Math.toRadians(degree);
				
				lastFootprintPosX = x;
				lastFootprintPosY = y;
				
				// A new footprint waits 50 update calls before it is drawn. Its rotation is the
				// heading plus 90 degrees.
				footPrints[nowFootprintIndex] = new FootPrint(lastFootprintPosX, lastFootprintPosY, degree, 50);
				
				nowFootprintIndex++;
				
				if (nowFootprintIndex >= footPrints.length) {
					nowFootprintIndex = 0;
				}
			}
		}

		/**
		 * キャンディーに突き刺さっている位置からマウスの移動方向の逆方向をtanで求めて、適度な位置に移動先を設定
		 * @return 移動先の位置がnullの時はすでに移動していて、移動任務は終わっているときnull
		 */
		public Point getCharacterMoveDstPoint() {
			if (!shouldPassMoveDest) {
				return null;
			}
			
			shouldPassMoveDest = false;
			
			int dstx = x;
			int dsty = y;
			int difx = x - preX;
			int dify = y - preY;
			dify *= -1; // yは上が+方向だけど画像描画では下が+方向なので

			double rad = Math.atan2(dify, difx); // マウス移動方向の逆向きをtanで計算
			Log.i("Maze getCharacterMoveDstPoint", "rad: "+rad);
			// Places the point half a character size behind the candy, against its motion. Moving
			// right (difx 30, dify 0) gives rad 0, so dstx = x - halfW and dsty = y. Moving down
			// on screen gives dify -30 after negation and rad -π/2, so the point is halfH above
			// the candy.
			dstx += difx >= 0 ? 
					character.halfW * - Math.cos(rad) : 
					character.halfW * - Math.cos(rad);
			dsty += dify >= 0 ?
					character.halfH * Math.sin(rad) :
					character.halfH * Math.sin(rad);
			
	    	return new Point(dstx, dsty);
		}
		
		public class FootPrint {
			private Matrix mat;
			private int x;
			private int y;
			private float degrees;
			private int drawDelay;
			
			public FootPrint(int newX, int newY, float newDegrees, int newDrawDelay) {
				x = newX;
				y = newY;
				degrees = newDegrees;
				drawDelay = newDrawDelay;
				
				// Pivots the image around (x, y): translate to the position, rotate by degrees,
				// then offset the bitmap by its half size.
				mat = new Matrix();
				mat.setTranslate(x, y);
				mat.preRotate(degrees);
				mat.preTranslate(-footprinthalfW, footprinthalfH);
			}
			
			public void draw(Canvas canvas) {
				// The placeholders made at (-900, -900) have no delay and are drawn at once, off
				// the maze.
				if (drawDelay > 0) {
					return;
				}

				canvas.drawBitmap(footprintimg, mat, paintBmp);
			}
			
			public void update() {
				if (drawDelay > 0) {
					drawDelay--;
				}
			}
		}
	}
	
	public class MazeCharacter {
		private Bitmap[] imgs;
		private BitmapSwitcher bitmapSwitcher;
		private final int startX;
		private int x;
		private final int startY;
		private int y;
		private int halfW;
		private int halfH;
		private Point moveDstPoint;
		private Matrix mat = new Matrix();
		private int walkDelayedFrames = 0;
		private final float maxSpd;
		private float nowSpd;
		private final float spdPlus;

		/**
		 * Speed is in pixels per frame. maxSpd is 30 scaled, and spdPlus lets the character reach
		 * it after 20 moving frames; at scale 0.5 that is 15 and 0.75.
		 */
		public MazeCharacter(Bitmap[] images, int newX, int newY) {
			imgs = images;
			bitmapSwitcher = new BitmapSwitcher(imgs, 50);
			startX = newX;
			x = newX;
			startY = newY;
			y = newY;
			
			halfW = (int)(imgs[0].getWidth() / 2f);
			halfH = (int)(imgs[0].getHeight() / 2f);
			
			maxSpd = 30 * scaleFromOriginalImageSize;
			spdPlus = maxSpd / 20;
		}
		
		public void draw(Canvas canvas) {
			Bitmap image = bitmapSwitcher.getRenderBmp();
			mat.setTranslate(x-halfW, y-halfH);
			canvas.drawBitmap(image, mat, null);
		}
		
		public void update() {
			bitmapSwitcher.update();
			
			// A new destination is taken only after the previous trip ends, so candy moves during
			// a trip are consumed by getCharacterMoveDstPoint and dropped.
			if (moveDstPoint == null) { // 移動目的地設定
				moveDstPoint = candy.getCharacterMoveDstPoint();
			}
			
			if (moveDstPoint != null) { // 移動
				// Waits 8 frames after a destination appears before walking.
				if (walkDelayedFrames < 8) {
					walkDelayedFrames++;
				} else {
					if (nowSpd < maxSpd) { // 加速
						nowSpd += spdPlus;
						
						if (nowSpd > maxSpd) { // spdPlus分ほど最高速度を超える恐れがあるため
							nowSpd = maxSpd;
						}
					}
					
					Sound.playWalkSound();
					
					int dstx = moveDstPoint.x;
		    		int dsty = moveDstPoint.y;
		    		
		    		int difx = dstx - x;
		    		int dify = dsty - y; // 下が＋Yなので
		    		
		    		// Splits the current speed between the axes in proportion to the remaining
		    		// distance. With nowSpd 10, difx 30 and dify 10, xSpd is 7 (7.5 truncated) and
		    		// ySpd is 3. With no distance left, the float division gives NaN, which casts
		    		// to 0, and the checks below snap to the target.
		    		int xSpd = (int)(nowSpd * Math.abs(difx) / (Math.abs(difx) + Math.abs(dify)));
		    		int ySpd = (int)(nowSpd - xSpd);
		    		
		    		// Snapping avoids overshooting when the step is longer than the gap.
		    		if (xSpd >= Math.abs(difx)) {
		    			x = dstx;
		    		} else {
		    			x += xSpd * Math.signum(difx);
		    		}
		    		if (ySpd >= Math.abs(dify)) {
		    			y = dsty;
		    		} else {
		    			y += ySpd * Math.signum(dify);
		    		}
		    		
		    		// The trip ends once both coordinates match. Delay and speed restart from zero
		    		// for the next trip.
		    		if (moveDstPoint.x == x && moveDstPoint.y == y) {
		    			moveDstPoint = null;
		    			walkDelayedFrames = 0;
		    			nowSpd = 0;
		    		}
				}
				
			}
		}
		
		public void reset() {
			x = startX;
			y = startY;
			// Making the destination the current spot lets the next moving update end the trip and
			// clear the delay and speed.
			moveDstPoint = new Point(x, y);
		}
		
		public void print() {
			Log.i("MazeCharacter print", "x, y: "+x+", "+y);
		}
	}
	
	public class Glass {
		private Matrix candyMat = new Matrix();
		private float halfW = glassimg.getWidth() / 2f;
		private float halfH = glassimg.getHeight() / 2f;
		
		/**
		 * Draws straight into the glassimg copy, so the mask result is rebuilt on every draw.
		 */
		private Canvas glassimgCanvas = new Canvas(glassimg);
		
		private Paint paint_dstIn = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		public Glass() {
			paint_dstIn.setFilterBitmap(true);
			paint_dstIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			candyMat.setScale(0.5f, 0.5f);
			// Centres the half-size candy within the glass bitmap.
			candyMat.postTranslate(halfW - candyimg.getWidth()/4f, halfW - candyimg.getHeight()/4f);
		}
		
		public void update() {
			
		}
		public void draw(Canvas canvas) {
			glassimgCanvas.drawColor(Color.WHITE);
			// Shifts the maze and path so the candy's position lands at the glass centre, which
			// shows a window around the candy.
			glassimgCanvas.drawBitmap(mazeimg, -candy.x+halfW, -candy.y+halfW, null);
			glassimgCanvas.drawBitmap(pathimg, -candy.x+halfW, -candy.y+halfW, null);
			
			glassimgCanvas.drawBitmap(candyimg, candyMat, paintBmp);
			
			// DST_IN keeps the drawn content only where the original glass bitmap is opaque,
			// cutting it to that shape.
			glassimgCanvas.drawBitmap(glassimgOriginal, 0, 0, paint_dstIn);
			
			canvas.drawBitmap(loupeimg, 0, 0, paintBmp);
			canvas.drawBitmap(glassimg, 0, 0, paintBmp);
		}
	}
	
	/**
	 * Builds the wall grid, scales start and goal points, and places the buttons and paints. The
	 * edge bitmap is recycled here because only the grid is kept; candy positions are looked up in
	 * the grid directly, in maze-image pixels. For example, a 540-wide image from an original
	 * width of 1080 gives scale 0.5, so a start of (200, 300) becomes (100, 150) and goalSize
	 * becomes 50.
	 */
	public Maze(Callback mazeCallback, GameActivity activity, MazeData mazeData, Bitmap image, Bitmap edge, Bitmap[] characterImgs, Bitmap candyImg, Bitmap footprintImg, Bitmap backBtnImg, Bitmap eraserImg, Bitmap glassImg, Bitmap loupeImg, Bitmap loupeBtnImage, int originalImageWidth, Point screenSize) {
		gameActivity = activity;
		callback = mazeCallback;
		mazedata = mazeData;
		mazeimg = image;
		pp = new Point();
		
		edgeimg = edge;
		wall = makeWall(edgeimg);
		edgeimg.recycle(); edgeimg = null;

		candyimg = candyImg;
		glassimgOriginal = glassImg;
		glassimg = glassimgOriginal.copy(Bitmap.Config.ARGB_8888, true);
		loupeimg = loupeImg;
		footprintimg = footprintImg;
		pathimg = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		pathimg.eraseColor(Color.TRANSPARENT);
		
		scaleFromOriginalImageSize = image.getWidth() / (float)originalImageWidth;
		
		int startX = mazedata.getStartX();
		int startY = mazedata.getStartY();
		character = new MazeCharacter(characterImgs, (int)(startX*scaleFromOriginalImageSize), (int)(startY*scaleFromOriginalImageSize));
		
		// Kept at least 10 pixels so the goal square is still reachable on very small images.
		goalSize = (int)(100 * scaleFromOriginalImageSize);
		if (goalSize < 10) {
			goalSize = 10;
		}

		// Subtracting half the size turns the goal centre into the square's top-left corner.
		goalX = (int)(mazedata.getGoalX()*scaleFromOriginalImageSize - goalSize/2f);
		goalY = (int)(mazedata.getGoalY()*scaleFromOriginalImageSize - goalSize/2f);
		
		candy = new Candy(character.startX, character.startY);
		
		// Aligns the maze to the bottom of the screen. With a screen height of 1920 and a maze
		// height of 1500, it is drawn from y 420; xOnDrawview stays 0.
		yOnDrawview = screenSize.y - mazeimg.getHeight()*globalscale;
		
		float btn_margin = 20*scaleFromOriginalImageSize;
		eraserBtn = new Btn(eraserImg, screenSize.x - eraserImg.getWidth() - btn_margin, btn_margin, eraserImg.getWidth(), eraserImg.getHeight());
		eraserBtn.setOnClickListener(new Btn.OnClickListener() {

			@Override
			public void onClick(Btn btn) {
				reset();
			}
		});
		backBtn = new Btn(backBtnImg, btn_margin, btn_margin, backBtnImg.getWidth(), backBtnImg.getHeight());
		backBtn.setOnClickListener(new Btn.OnClickListener() {

			@Override
			public void onClick(Btn btn) {
				discard();
			}
		});
		glass = new Glass();
		// Puts the loupe button left of the eraser button, using the eraser width for both slots.
		loupeBtn = new Btn(loupeBtnImage, screenSize.x - (2*btn_margin+eraserImg.getWidth()*2) , btn_margin, loupeBtnImage.getWidth(), loupeBtnImage.getHeight());
		loupeBtn.setOnClickListener(new Btn.OnClickListener() {

			@Override
			public void onClick(Btn btn) {
				isGlassVisible = !isGlassVisible;
			}
		});
		
		paintBmp = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBmp.setAntiAlias(true);
		pathpaint = new Paint();
		pathpaint.setAntiAlias(true);
		pathpaint.setColor(0x66dd3333);
		// Ties the stroke to screen width, for example 14.4 for a width of 1080.
		pathStrokeWidth = screenSize.x / 75f;
		pathpaint.setStrokeWidth(pathStrokeWidth);
		pathpaint.setStyle(Paint.Style.STROKE);
		paintGoal = new Paint();
		paintGoal.setColor(Color.RED);
	}
	
	/**
	 * The flag is set at once so that render, update and onTouch stop. The bitmaps are released
	 * later on the render thread, so no draw in progress uses a recycled bitmap.
	 */
	public void finish() {
		if (isFinished) {
			Log.e("Maze finish", "this instance already finished");
		}
		isFinished = true;
		
		GameActivity.getSurfaceDrawView().queueRenderEvent(new MyRunnable() {
			
			@Override
			public void run(String messageGivenByQueueRenderEvent) {
				Log.i("Maze finish", "releaseRenderResource from "+messageGivenByQueueRenderEvent);
				
				finishOnThisThread();
			}
		});
	}
	
	/**
	 * Recycles every bitmap this instance holds. It must run where no render can follow that would
	 * use them; render checks isFinished first.
	 */
	public void finishOnThisThread() {
		if (isFinished) {
			Log.e("Maze finish", "this instance already finished");
		}
		isFinished = true;
		
		mazeimg.recycle(); mazeimg = null;
		if (edgeimg != null) {
			edgeimg.recycle(); edgeimg = null;
			Log.e("Maze finish", "edgeimg != null");
		}
		pathimg.recycle(); pathimg = null;
		for (int i=0; i<character.imgs.length; i++) {
			character.imgs[i].recycle();
		}
		character.imgs = null;
		
		candyimg.recycle(); candyimg = null;
		eraserBtn.recycle(); eraserBtn = null;
		backBtn.recycle(); backBtn = null;
		
		glassimgOriginal.recycle(); glassimgOriginal = null;
		glassimg.recycle(); glassimg = null;
		loupeimg.recycle(); loupeimg = null;
		loupeBtn.recycle(); loupeBtn = null;
		footprintimg.recycle(); footprintimg = null;

		System.gc();
	}

	@Override
	public void render(Canvas canvas) {
		if (!isFinished) {
			// Maze-layer drawing uses maze coordinates through this translation. Layers are drawn
			// in order: maze, path, footprints, character, then candy on top.
			canvasmat.setTranslate(xOnDrawview, yOnDrawview);
			canvas.setMatrix(canvasmat);
			
			canvas.drawBitmap(mazeimg, 0, 0, paintBmp);
			canvas.drawBitmap(pathimg, 0, 0, paintBmp);
			
			candy.drawFootprint(canvas);
			character.draw(canvas);
			
			candy.draw(canvas);
			
			// Buttons and the glass are drawn in screen coordinates, so the translation is removed
			// first.
			canvas.setMatrix(null);
			eraserBtn.render(canvas);
			backBtn.render(canvas);
			loupeBtn.render(canvas);
			
			if (isGlassVisible) {
				canvas.setMatrix(null);
				glass.draw(canvas);
			}
		}
	}
	
	/**
	 * The move starts from the candy's current spot, so a drag cannot jump across a wall in one
	 * step.
	 */
	public void moveCandyTo(int toX, int toY) {
		Point pp = makePositionablePoint(candy.x, candy.y, toX, toY);
    	candy.setPosition(pp.x, pp.y);
	}

	/**
	 * 壁にぶつからないかつできるだけに近づけた位置をpp変数に保存
	 * @param fromX	スタート位置
	 * @param fromY	スタート位置
	 * @param toX	移動先
	 * @param toY	移動先
	 */
	public Point makePositionablePoint(int fromX, int fromY, int toX, int toY) {
		// The starting point must lie inside the grid, because its row and column are used as
		// indices without a bounds check. The shared pp field is replaced with a new Point on each
		// call.
		pp = new Point(fromX, fromY);
		
		if (fromX == toX && fromY == toY) {
			return pp;
		}
		
		int yDif = toY - pp.y;
		int yInc = yDif > 0 ? 1 : -1;
		int steps = 0;
		// Moves along y first, then x, then y again, each time stopping before the first blocking
		// cell. From (10, 10) to (13, 12), with only (12, 12) walled: y reaches 12, x stops at 11,
		// and the last pass has nothing left, giving (11, 12). When the difference is 0, the loop
		// runs zero times whatever the sign.
		for (int i=1; i<=Math.abs(yDif); i++) {
			int yIndex = pp.y + i*yInc;
			if (yIndex >= 0 && yIndex < wall.length) {
				if (wall[yIndex][pp.x] == 0) { // OK
					steps = i;
				}else if (wall[yIndex][pp.x] == 2) { // GOAL
					steps = i;
					// A goal cell in the first vertical pass lets the candy step onto it and
					// triggers clear.
					clear();
					isGoaled = true;
					break;
				}
				else { // NG
					break;
				}
			}
			else {
				break;
			}
		}
		pp.y += steps * yInc;
		
		int xDif = toX - pp.x;
		int xInc = xDif > 0 ? 1 : -1;
		steps = 0;
		for (int i=1; i<=Math.abs(xDif); i++) {
			int xIndex = pp.x + i*xInc;
			if (xIndex >= 0 && xIndex < wall[0].length) {
				// Any non-zero cell, goal included, stops horizontal movement.
				if (wall[pp.y][xIndex] == 0) {
					steps = i;
				} else {
					break;
				}
			} else {
				break;
			}
		}
		pp.x += steps * xInc;
		
		// The second vertical pass lets the candy slide around corners that block the first.
		yDif = toY - pp.y;
		yInc = yDif > 0 ? 1 : -1;
		steps = 0;
		for (int i=1; i<=Math.abs(yDif); i++) {
			int yIndex = pp.y + i*yInc;
			if (yIndex >= 0 && yIndex < wall.length) {
				if (wall[yIndex][pp.x] == 0) { // OK
					steps = i;
				}else if (wall[yIndex][pp.x] == 2) { // GOAL
					steps = i;
					isGoaled = true;
					break;
				}
				else { // NG
					break;
				}
			}
			else {
				break;
			}
		}
		pp.y += steps * yInc;
		
		return pp;
	}

	@Override
	public void update() {
		if (!isFinished) {
			character.update();
			candy.update();
			if (isGlassVisible) {
				glass.update();
			}
		}
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		if (isFinished) {
			return false;
		}

		// ギュイーンアニメーションを邪魔しない、アニメーション中に操作対象を変えない為
		if (isGoaled) {
			return true;
		}

		// Buttons get the touch first; one that handles it keeps it from moving the candy.
		if (eraserBtn.onTouch(event)) {
			return true;
		}
		if (backBtn.onTouch(event)) {
			return true;
		}
		if (loupeBtn.onTouch(event)) {
			return true;
		}
		
		int action = event.getActionMasked();
	    switch (action) {
	    	case MotionEvent.ACTION_CANCEL:
	    	case MotionEvent.ACTION_OUTSIDE:
	    		
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		return true;
	        case MotionEvent.ACTION_DOWN:
	        	Sound.playChouSound();
	        	// Stores the finger-to-candy offset so that grabbing anywhere does not make the
	        	// candy jump to the finger.
	        	tXDif = event.getX()-candy.x;
	            tYDif = event.getY()-candy.y;
	            return true;
	        case MotionEvent.ACTION_MOVE:
	        	int oldX = candy.x;
	        	int oldY = candy.y;
	        	float cDestX = event.getX()-tXDif;
	        	float cDestY = event.getY()-tYDif;
	        	
	        	moveCandyTo((int)cDestX, (int)cDestY); // 壁判定あり
	            
	            // The offset is measured again after the wall-limited move. While the candy is
	            // held at a wall, the finger can slide on, and dragging resumes from the new
	            // offset.
	            tXDif = event.getX()-candy.x;
	            tYDif = event.getY()-candy.y;
	            
	            // Also finishes when the candy enters the goal square, besides goal cells found in
	            // the wall grid.
	            if (isGoaled(candy.x, candy.y)) {
	            	isGoaled = true;
	            	clear();
	            }
	            
	            return true;
	        default:
	            break;
	    }

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * Uses strict bounds: x must be in the open range from goalX to goalX + goalSize, and y
	 * likewise.
	 */
	private boolean isGoaled(int x, int y) {
		if (goalX < x && x-goalX < goalSize) {
			if (goalY < y && y-goalY < goalSize) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 二回目以降の呼び出しでは何もしない
	 */
	public void clear() {
		if (isClearMethodCalled) {
			Log.i("Maze clear", "clearMethod has already called");
			return;
		}
		
		Log.i("Maze clear", "clear");
		isClearMethodCalled = true;
		
		// callback.clear runs from the Runnable handed to startMazeClearAnim.
		gameActivity.startMazeClearAnim(new Runnable() {

			@Override
			public void run() {
				callback.clear(Maze.this);
			}
		});
	}
	
	public void discard() {
		callback.discard();
	}

	/**
	 * Called by the eraser button. It returns the character and candy to the start and wipes the
	 * drawn path. The candy's ring index and preX/preY are kept.
	 */
	public void reset() {
		drawnPath = null;
		
		character.reset();
		candy.reset();
		
		pathimg.eraseColor(Color.TRANSPARENT);
	}
	
	public MazeData getMazedata() {
		return mazedata;
	}
	
	/**
	 * Draws the grid as a bitmap: every non-zero cell is red and every open cell white. The width
	 * comes from row 0, so all rows must have the same length.
	 */
	public static Bitmap makeWallBitmap(byte[][] wall) {
		int[] colors = new int[wall.length * wall[0].length];
		
		for (int y=0; y<wall.length; y++) {
			for (int x=0; x<wall[y].length; x++) {
				if (wall[y][x] != 0) {
					colors[y*wall[y].length+x] = Color.RED;
				} else {
					colors[y*wall[y].length+x] = Color.WHITE;
				}
			}
		}
		
		Bitmap bm = Bitmap.createBitmap(colors, wall[0].length, wall.length, Bitmap.Config.ARGB_8888);
		
		return bm;
	}
	
	public static byte[][] makeWall(Bitmap bm) {
		byte[][] wall = new byte[bm.getHeight()][bm.getWidth()];
		
		for (int y=0; y<bm.getHeight(); y++) {
			for (int x=0; x<bm.getWidth(); x++) {
				int pix = bm.getPixel(x, y);
				// Alpha is checked first, so a fully transparent pixel is open even if its blue is
				// 255. Any other pixel is a goal when its blue is 255 and a wall otherwise.
				if (Color.alpha(pix) == 0) {
					wall[y][x] = 0; // Not wall
				} else if (Color.blue(pix) >= 255) {
					wall[y][x] = 2; // goal
				} else {
					if (Color.red(pix) < 100) {
						wall[y][x] = 1; // wall
					} else {
						wall[y][x] = 1; // wall
					}
				}
			}
		}
		
		return wall;
	}
	
	/**
	 * Logs one line per row. Goal cells print as 1, the same as walls.
	 */
	public static void printWall(byte[][] wall) {
		Log.i("printWall", "----------------");
		for (int y=0; y<wall.length; y++) {
			String tmpStr = "";
			for (int x=0; x<wall[y].length; x++) {
				if (wall[y][x] == 0) {
					tmpStr += "0";
				} else {
					tmpStr += "1";
				}
				
				if (wall[y].length == x+1) {
					Log.i("printWall", tmpStr);
				}
			}
		}
	}
}
