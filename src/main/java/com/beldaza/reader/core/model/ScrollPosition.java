package com.beldaza.reader.core.model;

public class ScrollPosition {

    protected float start;
    protected float end;
    protected long pressedTime;
    protected long releasedTime;

    public ScrollPosition(float start, float end, long pressedTime, long releasedTime) {
        this.start = start;
        this.end = end;
        this.pressedTime = pressedTime;
        this.releasedTime = releasedTime;
    }

    /**
     * Only the end side can change. Start values are fixed by the constructor.
     */
    public void update(float end, long releasedTime) {
        this.end = end;
        this.releasedTime = releasedTime;
    }

    public float getStart() {
        return start;
    }

    public float getEnd() {
        return end;
    }

    public long getPressedTime() {
        return pressedTime;
    }

    public long getReleasedTime() {
        return releasedTime;
    }

    /**
     * Sets the new end position and released time only if both current values equal the expected
     * ones exactly (float ==). Returns true only when it changed them. Start values are never
     * touched.
     */
    public static boolean updateIfMatches(ScrollPosition scrollPosition,
                                          float matchingEnd, float end,
                                          long matchingReleasedTime, long releasedTime)
    {
        boolean scrollPositionModified = false;
        if ((scrollPosition.getEnd() == matchingEnd) &&
                (scrollPosition.getReleasedTime() == matchingReleasedTime))
        {
            scrollPosition.update(end, releasedTime);
            scrollPositionModified = true;
        }

        return scrollPositionModified;
    }

}
