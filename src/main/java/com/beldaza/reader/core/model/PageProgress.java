/*
 * Keeps progress in its own fields. update stores the current value and time and raises the
 * maximum when it is exceeded. A lastUpdate after the epoch counts as read.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public class PageProgress extends ProgressModel
{
    private float progress;
    private float maxProgress;
    private int pageCount;
    private Date lastUpdate = new Date(0);

    @Override
    public boolean hasBeenRead()
    {
        return getLastUpdate().getTime() > 0;
    }

    @Override
    public float getCurrentProgress()
    {
        return progress;
    }

    /**
     * The finished flag is ignored. The maximum only grows here: with a maximum of 0.6, an update
     * to 0.4 keeps 0.6 and one to 0.8 raises it.
     */
    @Override
    public void update(float currentProgress, boolean finished, Date lastUpdate)
    {
        this.progress = currentProgress;
        this.lastUpdate = lastUpdate;
        float newMax = (currentProgress > this.maxProgress) ? currentProgress : this.maxProgress;
        this.setMaxProgress(newMax);
    }

    /**
     * A session-only reset changes nothing. A full reset zeroes progress, maximum and page count
     * and returns lastUpdate to the epoch.
     */
    @Override
    public void reset(boolean onlySession)
    {
        if (!onlySession)
        {
            progress = 0;
            maxProgress = 0;
            lastUpdate = new Date(0);
            pageCount = 0;
        }
    }

    /**
     * Returns the same field as getCurrentProgress.
     */
    @Override
    public float getProgress()
    {
        return progress;
    }

    @Override
    public void touch()
    {
        lastUpdate = new Date();
    }

    public void setLastUpdate(Date lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    @Override
    public void setMaxProgress(float maxProgress)
    {
        this.maxProgress = maxProgress;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    public void updateProgress(float progress)
    {
        update(progress, false, new Date());
    }
}
