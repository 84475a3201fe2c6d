/*
 * Adapts a single ReadingSession, created in the constructor, to ProgressModel by delegating each
 * call to it.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public class SessionProgress extends ProgressModel
{
    private ReadingSession session;

    public SessionProgress()
    {
        session = new ReadingSession();
    }

    @Override
    public void reset(boolean onlySession)
    {
        session.reset(onlySession);
    }

    /**
     * Reports the session's maximum, not its current progress.
     */
    @Override
    public float getProgress()
    {
        return session.getMaxProgress();
    }

    @Override
    public void touch()
    {
        session.updateDate();
    }

    /**
     * Returns the record date that touch refreshes; getLastUpdate2 instead returns the time
     * written by update.
     */
    @Override
    public Date getLastUpdate()
    {
        return session.getDate();
    }

    @Override
    public void setMaxProgress(float maxProgress)
    {
        session.setMaxProgress(maxProgress);
    }

    public ReadingSession getSession()
    {
        return session;
    }

    @Override
    public boolean hasBeenRead()
    {
        return session.hasBeenRead();
    }

    public Date getLastUpdate2()
    {
        return session.getLastUpdate();
    }

    @Override
    public float getCurrentProgress()
    {
        return session.getCurrentProgress();
    }

    public boolean isFinished()
    {
        return session.isFinished();
    }

    @Override
    public void update(float currentProgress, boolean finished, Date lastUpdate)
    {
        session.update(currentProgress, finished, lastUpdate);
    }
}
