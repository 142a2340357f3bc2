/*
 * A rectangular on-screen button, drawn either as a bitmap at its top-left corner or as a filled
 * rectangle in one color, with multi-touch press handling. The first pointer to land inside claims
 * the button by pointer id, and the button darkens with touchedFilter. It stays pressed while that
 * pointer moves inside the bounds and is released without a click if the pointer leaves. The
 * OnClickListener fires when that same pointer lifts. onTouch returns whether it consumed the
 * event.
 */
package com.example.maze.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

public class Btn {
    private float x;
    private float y;
    private float w;
    private float h;
    private Bitmap btnbm;
    private Paint paint;
    /**
     * Null means no tint while the button is not pressed; pressing always switches back to this
     * filter on release or cancel.
     */
    private LightingColorFilter defaultFilter = null;
    /**
     * Multiplies each RGB channel by 0x66/0xff, about 40 percent, to darken a pressed button; one
     * instance is shared by all buttons.
     */
    private static LightingColorFilter touchedFilter = new LightingColorFilter(0xff666666, 0);
    private boolean isFinished = false;
    private int targetEventId = -1;
    private OnClickListener onClickListener;
    
    /**
     * The hit area comes from w and h, not from the bitmap's own size.
     */
    public Btn(Bitmap btnbm, float x, float y, float w, float h) {
        this.btnbm = btnbm;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.WHITE);
        this.paint.setFilterBitmap(true);
        this.x = x; this.y = y; this.w = w; this.h = h;
    }
    
    public Btn(int color, float x, float y, float w, float h) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(color);
        this.paint.setFilterBitmap(true);
        this.x = x; this.y = y; this.w = w; this.h = h;
    }
    
    public void print() {
        Log.i("Btn print", "x, y, w, h: " + x + ", " + y + ", " + w + ", " + h);
    }
    
    /**
     * Once recycled, render falls back to drawing the rectangle in the white set by this
     * constructor.
     */
    public void recycle() {
        if (btnbm != null) {
            btnbm.recycle();
            btnbm = null;
        }
    }
    
    public void render(Canvas c) {        
        if (!isFinished) {
            if (btnbm != null) {
                c.drawBitmap(btnbm, x, y, paint);
            } else {
                c.drawRect(x, y, x + w, y + h, paint);
            }
        }
    }
    
    public void update() {
        if (isFinished) {
            
        }
    }

    public boolean onTouch(MotionEvent event) {
        boolean isEventUsed = false;
        if (!isFinished) {
            // For POINTER_DOWN and POINTER_UP this is the pointer that changed; for DOWN and UP it
            // is 0.
            int index = event.getActionIndex();
            int action = event.getActionMasked();
            float mx = 0, my = 0;
            switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only one pointer can hold the button, so a second finger landing inside while it
                // is held is ignored.
                if (targetEventId == -1) { // ターゲットなし
                    mx = event.getX(index);
                    my = event.getY(index);
                    if (touchCheck(mx, my)) {
                        // 最初に接地された判定の対象となります
                        targetEventId = event.getPointerId(index);
                        paint.setColorFilter(touchedFilter);
                        isEventUsed = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (targetEventId != -1) {//ターゲットあり
                    int id = event.getPointerId(index);
                    if (targetEventId == id) {//イベントIDが一致
                        // The lift point is not hit-tested; a pointer that leaves the bounds has
                        // already been dropped by the ACTION_MOVE case.
                        targetEventId = -1;  
                        paint.setColorFilter(defaultFilter);
                        onClick();
                        isEventUsed = true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (targetEventId != -1) {
                    // MOVE events carry every active pointer, so the tracked one is found by id;
                    // the result is -1 if that pointer is not in this event.
                    index = event.findPointerIndex(targetEventId);// IDから位置を取得
                    if (index != -1) {
                        mx = event.getX(index);
                        my = event.getY(index);
                        if (touchCheck(mx, my)) {
                            // ドラッグ中
                            isEventUsed = true;
                        } else {
                            // 当たり判定外へ移動した
                            targetEventId = -1;
                            paint.setColorFilter(defaultFilter);
                        }
                    }
                }
                break;
            default:
                
            }
        }
        return isEventUsed;
    }
    
    public boolean touchCheck(float mx, float my) {
        // Uses strict bounds, so the edges don't count: with x=10 and w=100, only 10 < mx < 110
        // hits.
        return (this.x < mx && mx < this.x + this.w && this.y < my && my < this.y + this.h);
    }

    public void onClick() {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    /**
     * Drops a held press and its tint without firing a click.
     */
    public void resetBtnState() {
        targetEventId = -1;
        paint.setColorFilter(defaultFilter);
    }

    public void setOnClickListener(OnClickListener l) {
        this.onClickListener = l;
    }

    public static interface OnClickListener {
        public void onClick(Btn btn);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getCenterX() {
        return x + w/2;
    }

    public float getCenterY() {
        return y + h/2;
    }

    public void setDefaultFilter(LightingColorFilter filter) {
        this.defaultFilter = filter;
        // Applies the filter at once, and the button returns to it after every press ends.
        this.paint.setColorFilter(this.defaultFilter);
    }
}
