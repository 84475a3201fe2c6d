/*
 * Target holding a percent; PercentSeekStrategy builds it directly from a seekbar position.
 */
package com.beldaza.reader.core.view.epubr.target;

public class PercentTarget extends Target {
    protected float percent;

    public PercentTarget(float percent){
        this.percent = percent;
    }

    public float getPercent(){
        return this.percent;
    }
}
