/*
 * Base for indicators that make their view redraw at a fixed interval while running. start only
 * resets and sets the flag, so subclasses call scheduleNext to begin the loop. Each tick
 * invalidates the view and reposts itself until stop clears the flag and removes pending ticks.
 */
package com.beldaza.reader.core.view.shared;

import android.os.Handler;
import android.view.View;

public abstract class PeriodicRedrawIndicator {

    protected View view;

    protected boolean running;

    protected Handler handler;

    public PeriodicRedrawIndicator(View pView){
        this.view = pView;
        this.handler = new Handler();
    }

    public void start() {
        // Stopping first removes any pending tick, so repeated starts never run two loops.
        stop();
        this.running = true;
    }

    public boolean isRunning() {
        return this.running;
    }

    protected Runnable tick = new Runnable(){
        @Override
        public void run() {
            if (running) {
                view.invalidate();
                scheduleNext();
            }
        }
    };

    protected void scheduleNext() {
        handler.postDelayed(tick, getIntervalMs());
    }

    public abstract int getIntervalMs();

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(tick);
    }
}
