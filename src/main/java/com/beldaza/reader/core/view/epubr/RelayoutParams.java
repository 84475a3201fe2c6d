/*
 * Turns a locator into the JavaScript literals the page's relayout script takes. The constructor
 * fixes the locator once, falling back to the chapter's current reading position. Each getter then
 * checks the locator's subclass with instanceof and builds an array or quoted string, or gives the
 * literal "null" when that kind of data is absent.
 */
package com.beldaza.reader.core.view.epubr;

import com.beldaza.reader.core.view.epubr.locator.AnchorLocator;
import com.beldaza.reader.core.view.epubr.locator.AnchorPercentLocator;
import com.beldaza.reader.core.view.epubr.locator.IdLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.locator.PercentLocator;
import com.beldaza.reader.core.view.epubr.locator.RelativePageLocator;
import com.beldaza.reader.core.view.epubr.locator.StepLocator;
import com.beldaza.reader.core.view.epubr.read.annotation.StepReadChapter;

import org.json.JSONObject;

/**
 * Where a relayout is to show, as JavaScript literals for the page's doRelayout: the disposition
 * [locator type, step, percent, relative page], the node location [path, offset] and the node id.
 * Without a locator the chapter stays where it is read.
 */
public class RelayoutParams {

    protected Locator locator;

    public RelayoutParams(StepReadChapter readState, Locator locator) {
        this.locator = locator != null ? locator : readState.getReadingPosition();
    }

    public String getPageDisposition() {
        // Slots the locator does not set stay -1; for example, a PercentLocator at 0.5 gives
        // [ordinal,-1,0.5,-1].
        int step = -1, page = -1;
        float percent = -1;
        if (locator instanceof StepLocator) {
            step = ((StepLocator) locator).getStep();
        } else if (locator instanceof PercentLocator) {
            percent = ((PercentLocator) locator).getPercent();
        } else if (locator instanceof RelativePageLocator) {
            page = ((RelativePageLocator) locator).getRelativePage();
        } else if (locator instanceof AnchorPercentLocator) {
            percent = ((AnchorPercentLocator) locator).getPercent();
        }
        // getType is called directly, so the locator must not be null here.
        return "[" + locator.getType().ordinal() + "," + step + "," + percent + "," + page + "]";
    }

    public String getNodeLocation() {
        if (locator instanceof AnchorLocator && ((AnchorLocator) locator).getAnchor() != null) {
            AnchorLocator anchor = (AnchorLocator) locator;
            // JSONObject.quote escapes the anchor path, so quotes in it cannot break the script.
            return "[" + JSONObject.quote(anchor.getAnchor()) + "," + anchor.getOffset() + "]";
        }
        return "null";
    }

    public String getNodeId() {
        return locator instanceof IdLocator ? JSONObject.quote(((IdLocator) locator).getId()) : "null";
    }
}
