/*
 * Common contract for reading progress, implemented by PageProgress with its own fields and by
 * SessionProgress through a ReadingSession.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public abstract class ProgressModel
{
    public abstract void reset(boolean onlySession);

    public abstract float getProgress();

    public abstract void update(float currentProgress, boolean finished, Date lastUpdate);

    public abstract Date getLastUpdate();

    public abstract void setMaxProgress(float maxProgress);

    public abstract void touch();

    public abstract boolean hasBeenRead();

    public abstract float getCurrentProgress();
}
