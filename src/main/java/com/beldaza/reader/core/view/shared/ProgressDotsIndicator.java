/*
 * Animates a highlight that moves back and forth across a row of white dots, drawn in the redraw
 * loop of the base class. start resets the position, direction, timing and dot count. drawDots
 * advances the position by the time elapsed since the previous draw and paints the dots.
 */
package com.beldaza.reader.core.view.shared;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.util.ViewUtil;

public class ProgressDotsIndicator  extends PeriodicRedrawIndicator {

    protected int position = 0;

    protected long lastTime = 0;

    protected  boolean reverse = false;

    protected Paint dotPaint;

    protected Paint highlightPaint;

    protected int dotCount;

    public ProgressDotsIndicator(View pView) {
        super(pView);
        Resources pRes = pView.getResources();
        this.dotPaint = new Paint();
        this.dotPaint.setColor( pRes.getColor(android.R.color.white));
        this.dotPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        this.highlightPaint = new Paint();
        this.highlightPaint.setColor( pRes.getColor(AppResources.ColorIds.main_color));
        this.highlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public int getIntervalMs() {
        return 100;
    }

    public void drawDots(Canvas pCanvas, float pLeft, float pTop, float pWidth, float pHeight) {

        if (!running) {
            return;
        }

        Resources pRes = this.view.getResources();

        long now = System.currentTimeMillis();
        long elapsed = now - this.lastTime;
        this.lastTime = now;

        // position is an int, so the compound assignment truncates: at 0.01 per ms, a 100 ms gap
        // moves one dot and a 50 ms gap moves none.
        this.position += ((reverse?-0.010f:0.010f) * elapsed);
        // Right after start, dotCount is still 0, so the first draw clamps position to 0 and turns
        // reverse on. The next draw clamps it again and turns reverse off, after which the
        // highlight moves normally.
        if (position >= this.dotCount) {
            position = this.dotCount;
            this.reverse = true;
        } else if (position <= 0){
            position = 0;
            this.reverse = false;
        }

        float radius = ViewUtil.dpToPx(pRes, 3);
        float horizGap = ViewUtil.dpToPx(pRes, 3);

        float dotWidth = 2*radius + horizGap + horizGap;

        // Fixed on the first draw from the width, with each dot taking 2 radii plus 2 gaps (12
        // dp), and kept until the next start.
        if (this.dotCount == 0) {
            this.dotCount = (int)(pWidth / dotWidth);
        }
        for (int i = 1; i <= this.dotCount; ++ i)
        {
            float x = pLeft  + (0.0f + i) * dotWidth;
            // Dots are numbered from 1, so position 0 highlights no dot.
            if (i == this.position)
            {
                pCanvas.drawCircle(x, pTop, radius, this.highlightPaint);
            }
            else
            {
                pCanvas.drawCircle(x, pTop, radius, this.dotPaint);
            }
        }

    }
    @Override
    public void start(){
        super.start();
        this.position = 0;
        this.lastTime = System.currentTimeMillis();
        this.reverse = false;
        this.dotCount = 0;
        scheduleNext();
    }
}
