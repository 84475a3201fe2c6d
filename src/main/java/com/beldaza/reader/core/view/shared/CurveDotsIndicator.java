/*
 * Draws a row of dots whose filled part grows with a progress value. The base class redraws it
 * every 100 ms once start has been called. start stores the task-time array, whose length scales
 * the progress, setProgress moves the fill, and draw does nothing unless the indicator is running.
 */
package com.beldaza.reader.core.view.shared;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.util.ViewUtil;

public class CurveDotsIndicator extends PeriodicRedrawIndicator {
    protected int progress = 0;

    protected Paint lightPaint;

    protected Paint activePaint;

    protected Paint darkPaint;

    protected long startTime;

    protected long[] values;

    public CurveDotsIndicator(View pView) {
        super(pView);
        Resources pRes = pView.getResources();

        this.lightPaint = new Paint();
        this.lightPaint.setColor(pRes.getColor(AppResources.ColorIds.gray_dd));

        this.activePaint = new Paint();
        this.activePaint.setColor(pRes.getColor(AppResources.ColorIds.main_color));

        this.darkPaint = new Paint();
        this.darkPaint.setColor(pRes.getColor(AppResources.ColorIds.gray_55));

    }


    int step = 1;

    @Override
    public int getIntervalMs() {
        return 100;
    }

    public void draw(Canvas pCanvas, float pLeft, float pTop, float pWidth, float pHeight) {

        if (!running) {
            return;
        }

        Resources pRes = view.getResources();

        float radius = ViewUtil.dpToPx(pRes, 2.0f);
        // Each dot takes six radii of width, so a 120 px width with a 2 px radius gives 10 slots;
        // drawing starts at index 1, so 9 dots are shown.
        int pointCount = (int)(pWidth / (radius * 2.0f * 3f));

        drawBars(pCanvas, pLeft, pTop, radius, 1, pointCount);
    }

    private void drawBars(Canvas pCanvas, float left, float pTop, float radius, int start, int pointCount) {
        // Progress is scaled by values.length minus 2 onto the slot count, then pulled back by a
        // seventh of its gap to an exponential term that only grows near the end. Example:
        // progress 3, 8 values and 10 slots give pos 5 and pos2 about 4.3, so dots 1 to 4 are
        // active.
        float pos = ((float)this.progress / (this.values.length - 2)) * pointCount;
        // Indent the 'position' using a power based curve that
        // is weighted towards the end
        float pos2 = pos - (pos - ((float)(Math.exp(pos) / Math.exp(pointCount))) * pointCount) / 7;

        for (int i = start; i < pointCount; ++i)
        {
            float x = i * radius * 2f * 3f + (radius * 3f + left);
            float y = pTop - radius * 3f;

            Paint paint = (i <= pos2) ? this.activePaint : this.lightPaint;
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            pCanvas.drawCircle(x, y, radius * 2f, paint);
        }
    }

    public void start(long[] pTaskTimes, long pTaskStartTime){
        super.start();
        this.values = pTaskTimes;
        this.startTime = pTaskStartTime;
        this.progress = 0;
        step = 1;
        scheduleNext();
    }

    public void setProgress(int pProgress){
        this.progress = pProgress;
    }
}
