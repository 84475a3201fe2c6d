/*
 * A reading session stored as an annotation, with its text and index holding a position. It tracks
 * current and maximum progress, a finished flag, the time of the last update and elapsed
 * milliseconds. update raises the maximum, and restore and restoreAll load saved values.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public class ReadingSession extends Annotation
{
    protected float progress;
    protected long elapsedMillis;
    protected float currentProgress;
    protected float maxProgress;
    protected boolean finished = false;
    protected float sessionProgress = 0;
    protected Date lastUpdate = new Date(0);

    /**
     * Runs a full reset, so current and maximum progress start at zero and lastUpdate at the
     * epoch.
     */
    public ReadingSession()
    {
        reset(false);
    }

    public float getProgress()
    {
        return progress;
    }

    public float getCurrentProgress()
    {
        return currentProgress;
    }

    /**
     * The maximum only grows here: from a maximum of 0.5, update(0.7, ...) sets it to 0.7 while
     * update(0.3, ...) keeps 0.5.
     */
    public void update(float currentProgress, boolean finished, Date lastUpdate)
    {
        this.currentProgress = currentProgress;
        this.finished = finished;
        this.lastUpdate = lastUpdate;
        this.setMaxProgress((currentProgress > this.maxProgress) ? currentProgress : this.maxProgress);
    }

    public boolean isFinished()
    {
        return finished;
    }

    public float getMaxProgress()
    {
        return maxProgress;
    }

    public void setMaxProgress(float maxProgress)
    {
        this.maxProgress = maxProgress;
    }

    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public long getElapsedMillis()
    {
        return elapsedMillis;
    }

    public void resetElapsedMillis()
    {
        elapsedMillis = 0;
    }

    public void addElapsedMillis(long millis)
    {
        elapsedMillis += millis;
    }

    /**
     * Keeps the current elapsed time and passes the larger of the new current progress and the
     * existing maximum.
     */
    public void restore(int id, Date date, float progress, String text, int position, float currentProgress, boolean finished)
    {
        float newMax = (currentProgress > this.maxProgress) ? currentProgress : this.maxProgress;
        restoreAll(id, date, progress, text, position, currentProgress, finished, newMax, getElapsedMillis());
    }

    /**
     * update runs before maxProgress is assigned, so the maximum passed in wins even when it is
     * below currentProgress; the record date also becomes lastUpdate.
     */
    public void restoreAll(int id, Date date, float progress, String text, int position, float currentProgress, boolean finished, float maxProgress, long elapsedMillis)
    {
        super.setFields(id, date, text, position);
        this.progress = progress;
        update(currentProgress, finished, date);
        this.maxProgress = maxProgress;
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * A session-only reset clears id, date, text, index and elapsed time but keeps current
     * progress, maximum, finished and lastUpdate. Neither form touches progress or
     * sessionProgress.
     */
    public void reset(boolean onlySession)
    {
        super.reset();
        elapsedMillis = 0;
        if (!onlySession)
        {
            currentProgress = 0;
            finished = false;
            maxProgress = 0;
            lastUpdate = new Date(0);
        }
    }

    /**
     * Counts as read once either the record date or lastUpdate is past the epoch.
     */
    public boolean hasBeenRead()
    {
        return (this.getDate().getTime() > 0) || (this.getLastUpdate().getTime() > 0);
    }

    public float getSessionProgress()
    {
        return sessionProgress;
    }

    public void setSessionProgress(float sessionProgress)
    {
        this.sessionProgress = sessionProgress;
    }
}
