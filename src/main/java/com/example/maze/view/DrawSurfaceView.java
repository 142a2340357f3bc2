/*
 * Runs a drawing loop on its own thread while the surface exists: surface creation starts a
 * DrawThread, and destruction stops and joins it. Each pass drains queued update events, updates
 * the draw item and then the screen effect, and drains queued render events. It then paints white,
 * renders both onto a locked canvas and posts it. Events can be queued from any thread through
 * concurrent queues, and touches go straight to the draw item.
 */
package com.example.maze.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.maze.util.MyRunnable;
import com.example.maze.util.MyUpdatable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Volatile because the UI thread replaces or clears it while the draw thread reads it; a loop
	 * keeps running only while its own thread is this value.
	 */
	private volatile DrawThread drawThread;
	/**
	 * The draw thread reads this again at each use, so a swap from another thread takes effect
	 * within the current or next pass.
	 */
	private volatile MyUpdatable drawItem;
	private volatile MyUpdatable screenEffect;
	private final Queue<MyRunnable> renderEvents = new ConcurrentLinkedQueue<MyRunnable>();
	private final Queue<MyRunnable> updateEvents = new ConcurrentLinkedQueue<MyRunnable>();

	public DrawSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawThread = new DrawThread();
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the field ends the running thread's loop at its next check; waiting for it
		// keeps it off the surface once this returns.
		DrawThread endingThread = drawThread;
		drawThread = null;
		try {
			endingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setDrawItem(MyUpdatable drawItem) {
		this.drawItem = drawItem;
	}

	/**
	 * Drawn and updated over the draw item, e.g. the maze clear fade; null drops it.
	 */
	public void setScreenEffect(MyUpdatable screenEffect) {
		this.screenEffect = screenEffect;
	}

	/**
	 * Runs the event once on the draw thread, before the next render.
	 */
	public void queueRenderEvent(MyRunnable event) {
		renderEvents.add(event);
	}

	/**
	 * Runs the event once on the draw thread, before the next update.
	 */
	public void queueUpdateEvent(MyRunnable event) {
		updateEvents.add(event);
	}

	/**
	 * Polls until the queue is empty, so events added while draining also run in this same pass.
	 */
	private static void runEvents(Queue<MyRunnable> events, String threadName) {
		MyRunnable event;
		while ((event = events.poll()) != null) {
			event.run(threadName);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawItem != null) {
			return drawItem.onTouch(event);
		} else {
			Log.i("DrawView onTouchEvent", "drawItem == null");
		}
		return false;
	}
	
	/**
	 * Setting another thread or null here makes the running loop exit at its next check.
	 */
	public void setDrawThread(DrawThread drawThread) {
		this.drawThread = drawThread;
	}

	class DrawThread extends Thread {

		private final long sleeptime;

		DrawThread() {
			super();
			// Target frame period in milliseconds, about 20 frames per second.
			sleeptime = 50;
		}

		@Override
		public void run() {
			// Runs until this thread is no longer the view's current draw thread
			while (DrawSurfaceView.this.drawThread != null
					&& DrawSurfaceView.this.drawThread == this) {
				Canvas canvas = null;
				try {
					final long startTime = System.currentTimeMillis();
					runEvents(updateEvents, "update thread");
					if (drawItem != null) {
						drawItem.update();
					}
					if (screenEffect != null) {
						screenEffect.update();
					}
					runEvents(renderEvents, "render thread");
					canvas = DrawSurfaceView.this.getHolder().lockCanvas();
					// lockCanvas can return null, and the frame is then skipped even though the
					// update already ran.
					if (canvas != null) {
						canvas.drawColor(Color.WHITE);
						if (drawItem != null) {
							drawItem.render(canvas);
						}
						if (screenEffect != null) {
							screenEffect.render(canvas);
						}
						DrawSurfaceView.this.getHolder().unlockCanvasAndPost(canvas);
						// Cleared after posting so the interrupt check below never unlocks the
						// same canvas twice.
						canvas = null;
					}
					final long endTime = System.currentTimeMillis();
					final long renderTime = endTime - startTime;
					// Sleeps out the rest of the period: a 35 ms frame sleeps 15 ms, and a 60 ms
					// frame still sleeps 2 ms.
					long sleepingTime = sleeptime - renderTime;
					if (sleepingTime < 2) sleepingTime = 2;
					sleep(sleepingTime);
				} catch (InterruptedException e) {
					return;
				}
				if (isInterrupted()) {
					if (canvas != null) {
						Log.w("run", "canvas != null getHolder().unlockCanvasAndPost(canvas)");
						DrawSurfaceView.this.getHolder().unlockCanvasAndPost(canvas);
					}

					break;
				}
			}
		}
	}
}
