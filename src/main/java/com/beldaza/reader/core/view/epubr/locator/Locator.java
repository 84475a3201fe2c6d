/*
 * Defines the kinds of position a reader can be sent to and builds them from stored model records.
 * fromModelPosition picks a locator by record class and by whether that record's page or offset
 * field is set; fromHeaderSegment turns a reading session's progress into a percent locator or an
 * anchor-plus-percent locator. Each subclass reports its kind through getType.
 */
package com.beldaza.reader.core.view.epubr.locator;

import com.beldaza.reader.core.model.Annotation;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.PositionRecord;
import com.beldaza.reader.core.model.ReadingSession;
import com.beldaza.reader.core.util.AppException;

public abstract class Locator {

    public static Locator fromModelPosition(BaseRecord position) {
        Locator locator = null;
        if (position instanceof PositionRecord) {
            PositionRecord positionRecord = (PositionRecord) position;
            if (positionRecord instanceof Highlight) {
                Highlight hl = (Highlight) position;
                // A highlight position of 1 or more becomes a relative page; 0 or below falls back
                // to its start anchor and offset.
                if (hl.getPosition() >= 1) {
                    locator = new RelativePageLocator(hl.getPosition());
                } else {
                    locator = new AnchorOffsetLocator(hl.getStartLocation(), hl.getStartOffset());
                }
            } else if (positionRecord instanceof PageLocation) {
                locator = new AnchorOffsetLocator(positionRecord.getStartLocation(), positionRecord.getStartOffset());
            }
        } else if (position instanceof Annotation) {
            if (position instanceof Bookmark) {
                Bookmark bookmark = (Bookmark)position;
                // An offset of 0 counts as a step; only negative offsets fall back to the text
                // anchor.
                if (bookmark.getOffset() >= 0) {
                    locator = new StepLocator(bookmark.getOffset());
                } else {
                    locator = new AnchorOffsetLocator(bookmark.getText(), bookmark.getTextIndex());
                }
            } else if (position instanceof ReadingSession) {
                throw new AppException("NOT VALID IN THIS CONTEXT");
           }
        }
        // Null when the record is null or matches no branch, e.g. a PositionRecord that is neither
        // a Highlight nor a PageLocation.
        return locator;
    }

    public static Locator fromHeaderSegment(ReadingSession session, boolean absolute) {
        float progress = session.getProgress();
        Locator locator;
        if (absolute) {
            locator = new PercentLocator(progress);
        } else {
            String text = session.getText();
            // Without text there is no anchor, so progress alone is used, as in the absolute case.
            if (text != null) {
                int textIndex = session.getTextIndex();
                locator = new AnchorPercentLocator(text, textIndex, progress);
            } else {
                locator = new PercentLocator(progress);
            }
        }
        return locator;
    }

    public enum LocatorType {
        BY_PERCENT,
        BY_RELATIVE_PAGE,
        BY_STEP,
        BY_NODE_OFFSET_ONLY,
        BY_NODE_OFFSET_PERCENT,
        BY_NODE_ID;
    }

    public abstract LocatorType getType();

}
