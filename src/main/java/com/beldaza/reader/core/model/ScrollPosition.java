package com.beldaza.reader.core.model;

public class ScrollPosition {

    protected float horizontal;
    protected float vertical;
    protected long horizontalTime;
    protected long verticalTime;

    public ScrollPosition(float horizontal, float vertical, long horizontalTime, long verticalTime) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.horizontalTime = horizontalTime;
        this.verticalTime = verticalTime;
    }

    /**
     * Only the vertical side can change. Horizontal values are fixed by the constructor.
     */
    public void update(float vertical, long verticalTime) {
        this.vertical = vertical;
        this.verticalTime = verticalTime;
    }

    public float getHorizontal() {
        return horizontal;
    }

    public float getVertical() {
        return vertical;
    }

    public long getHorizontalTime() {
        return horizontalTime;
    }

    public long getVerticalTime() {
        return verticalTime;
    }

    /**
     * Sets the new vertical position and time only if both current values equal the expected ones
     * exactly (float ==). Returns true only when it changed them. Horizontal values are never
     * touched.
     */
    public static boolean updateIfMatches(ScrollPosition scrollPosition,
                                          float matchingVerticalPosition, float verticalPosition,
                                          long matchingVerticalTime, long verticalTime)
    {
        boolean scrollPositionModified = false;
        if ((scrollPosition.getVertical() == matchingVerticalPosition) &&
                (scrollPosition.getVerticalTime() == matchingVerticalTime))
        {
            scrollPosition.update(verticalPosition, verticalTime);
            scrollPositionModified = true;
        }

        return scrollPositionModified;
    }

}
