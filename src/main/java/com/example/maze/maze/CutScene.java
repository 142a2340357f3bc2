/*
 * Plays a series of bitmaps along the bottom of the draw view, cross-fading each into the next.
 * update() counts hold frames, then calls sceneChanging() every frame until nextScene() advances
 * now. render() draws the current and next image with complementary alpha. Past the last image the
 * ClearCB is invoked. finish() stops drawing at once and queues bitmap recycling.
 */
package com.example.maze.maze;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.example.maze.activity.GameActivity;
import com.example.maze.util.MyRunnable;
import com.example.maze.util.MyUpdatable;

public class CutScene implements MyUpdatable
{
	private Bitmap imgs[];
	private Paint paint;
	private Matrix mat = new Matrix();
	/**
	 * passFramesImgUnchanged starts at -50, so the first image holds for 151 updates before
	 * fading; later images hold for 101.
	 */
	private int now = 0, yOnDrawview, passFramesImgUnchanged = -50, sceneChangeIntervalFrames = 100, sceneChangingFrames = 30,nowAlpha=255,tmp_sceneChangingFrames=0;
	private boolean isFinished = false;
	private ClearCB clearCB;
	
	public interface ClearCB
	{
		public void clear(CutScene cutScene);
	}
	
	public CutScene(Bitmap imgs[],Point pDrawviewSize,ClearCB clearCB)
	{
		this.imgs = imgs;
		this.clearCB = clearCB;
		// Bottom-aligns every image using the first image's height, so imgs must be non-empty.
		yOnDrawview = pDrawviewSize.y - imgs[0].getHeight();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
	}
	
	public void finish()
	{
		isFinished = true;
		// isFinished is already set, so render and update skip their work before the queued
		// recycling nulls imgs.
		GameActivity.getSurfaceDrawView().queueRenderEvent(new MyRunnable(){
			@Override
			public void run(String message)
			{
				Log.i("CutScene finish", "release renderR from "+message);
				CutScene.this.finishOnThisThread();
			}});
	}
	
	public /*using in the specified CHILD thread*/ void finishOnThisThread()
	{
		isFinished = true;
		
		for(int i=0;i<imgs.length;++i)
		{
			if(imgs[i]!=null)
			{
				imgs[i].recycle();
				imgs[i]=null;
			}
		}
		imgs=null;
	}
	
	@Override
	public void render( Canvas c )
	{
		if(!isFinished)
		{
			c.drawColor(Color.WHITE);
			paint.setAlpha(nowAlpha); 
			if(now >= 0)
				c.drawBitmap(imgs[now], 0, yOnDrawview, paint);
			
			if(nowAlpha <= 255 )
			{
				if(now+1 < imgs.length)
				{
					// With nowAlpha 127 the next image draws at 128, so the pair cross-fades over
					// white.
					paint.setAlpha(255-nowAlpha); 
					c.drawBitmap(imgs[now+1], 0, yOnDrawview, paint);
				}
			}
		}
	}
	public boolean nextScene()
	{
		if(now+1 < imgs.length)
		{
			++now;
			nowAlpha = 255;
			return true;
		}
		else
		{
			// On the last image now stays put and the callback decides what follows.
			clear();
			return false;
		}
	}
    public boolean sceneChanging()
    {
    	boolean isNowInChanging = false;
    	if(++tmp_sceneChangingFrames > sceneChangingFrames)
    	{
    		isNowInChanging = true;
    		tmp_sceneChangingFrames = 0;
    		nextScene();
    	}
    	else
		{
			// Example: at frame 15 of 30, 255*15/30 gives 127; alpha reaches 0 at frame 30 and
			// frame 31 advances.
			nowAlpha 
				= (int)(255.0f*((float)(sceneChangingFrames-tmp_sceneChangingFrames)/sceneChangingFrames ));
		}
		return isNowInChanging;
    }
	
	public void clear()
	{
		if(clearCB != null)
			clearCB.clear(this);
	}
	
	@Override
	public void update()
	{
		if(!isFinished)
		{
			 if(++passFramesImgUnchanged > sceneChangeIntervalFrames)
			{
				// Decrementing keeps the counter at 100, so the next update re-enters the fade; a
				// finished fade restarts the hold from 0.
				if(sceneChanging())//alpha finished
					passFramesImgUnchanged = 0;
				else//keep alpha
					--passFramesImgUnchanged ;
			}
		}
		
	}
	@Override
	public boolean onTouch(MotionEvent e)
	{
		if(!isFinished)
		{
			switch ( e.getAction() )
	        {
	        case MotionEvent.ACTION_UP:
	        {
	        	
	        }
	        }
		}
		// Input is never consumed.
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (isFinished)
		{
			
		}
		return false;
	}
}
