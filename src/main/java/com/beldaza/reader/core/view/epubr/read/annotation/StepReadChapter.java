/*
 * Keeps the reading state of one chapter laid out as horizontal steps in a web view, and forwards
 * navigation, relayout, search-result and note calls to the page script as JavaScript strings. For
 * a layout request, layoutChapterContent first picks the opening step from a locator type.
 * onChapterLaidOut then stores the step width and the chapter percent before handing them to the
 * base class. stepLength stays -1 until onChapterLaidOut runs, and stepIndex stays -1 until
 * updateReaderUi receives a step, so getStepLength and getFirstPageIndex throw before then.
 * Character offsets in the page become steps by dividing by the step width, and notes and
 * bookmarks live in two manager objects created with this state.
 */
package com.beldaza.reader.core.view.epubr.read.annotation;

import android.os.Build;

import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.EpubWebView;
import com.beldaza.reader.core.view.epubr.ReaderStyles;
import com.beldaza.reader.core.view.epubr.RelayoutParams;
import com.beldaza.reader.core.view.epubr.locator.AnchorLocator;
import com.beldaza.reader.core.view.epubr.locator.AnchorPercentLocator;
import com.beldaza.reader.core.view.epubr.locator.IdLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.locator.PageLocator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Step-based chapter state. stepIndex and stepLength start at -1, meaning "no layout yet".
 * Navigation is forwarded to the page script as zenneNix.main calls.
 */
public class StepReadChapter extends EpubChapterReadState {
    /**
     * Holds the Highlight lists: injecting, updating and deleting them, restoring their positions
     * from page data and exporting them as JSON.
     */
    protected NoteManager annotations;
    /**
     * Holds the Bookmark lists injected through addNotes and applyNotes, and restores their
     * positions from page data.
     */
    protected BookmarkManager searchHighlights;
    /**
     * Width of one step in page offset units, set by onChapterLaidOut; the value -1 marks "no
     * layout yet".
     */
    protected float stepLength;
    protected int stepIndex;
    /**
     * nodeLocation, nodeId and nodeOffset are written together only by setNodeLocation and read
     * back by the three getters below.
     */
    protected int nodeLocation;
    protected String nodeId;
    protected int nodeOffset;
    /**
     * Chapter percent from the last layout; every step move sets it to -1 so getScrollPosition
     * works it out from the current step instead.
     */
    protected float progress;

    /**
     * Id of the search result last sent to showResultTextSearch; it starts at 0 and is passed as
     * the old id with the next call.
     */
    protected int searchResultIndex;

    public StepReadChapter(EpubWebViewToRead readView, ChapterModel data, String key, int layoutRequestId, boolean reading) {
        super(readView, data, key, layoutRequestId, reading);

        annotations = new NoteManager(this);
        searchHighlights = new BookmarkManager(this);

        stepIndex = -1;
        stepLength = -1;

        searchResultIndex = 0;
    }

    /**
     * locatorType is a Locator.LocatorType ordinal. The return value is
     * the step to open first, and it defaults to 0.
     */
    @Override
    protected int layoutChapterContent(float stepWidth,
                                       int width, int height, int locatorType,
                                       int step, float percent,
                                       int relativePage, int nodeOffset, int layoutId) {
        ChapterModel data = getChapterModel ();

        // Stays 0 when a node locator has a negative offset and no percent fallback applies, so
        // the chapter opens at its first step.
        int initialStep = 0;
        final int bq_BY_STEP = Locator.LocatorType.BY_STEP.ordinal();
        final int bq_BY_PERCENT = Locator.LocatorType.BY_PERCENT.ordinal();
        final int bq_BY_RELATIVE_PAGE = Locator.LocatorType.BY_RELATIVE_PAGE.ordinal();

        final int bq_BY_NODE_OFFSET_ONLY = Locator.LocatorType.BY_NODE_OFFSET_ONLY.ordinal();
        final int bq_BY_NODE_OFFSET_PERCENT = Locator.LocatorType.BY_NODE_OFFSET_PERCENT.ordinal();
        final int bq_BY_NODE_ID = Locator.LocatorType.BY_NODE_ID.ordinal();

        if (locatorType == bq_BY_STEP)
            initialStep = step;
        else if (locatorType == bq_BY_PERCENT)
            initialStep = data.stepForLayoutPercent(percent, width, height);
        else if (locatorType == bq_BY_RELATIVE_PAGE)
            initialStep = data.stepForRelativePage(relativePage);
        else if ((locatorType == bq_BY_NODE_OFFSET_ONLY) || (locatorType == bq_BY_NODE_OFFSET_PERCENT)) {
            // A non-negative offset wins over the percent; a negative offset falls back to the
            // percent only for BY_NODE_OFFSET_PERCENT. For example, offset 2500 with stepWidth
            // 1000 gives step 2.
            if (nodeOffset >= 0)
                initialStep = offsetToStep(nodeOffset, stepWidth);
            else if (locatorType == bq_BY_NODE_OFFSET_PERCENT)
                initialStep = data.stepForLayoutPercent(percent, width, height);
        } else if (locatorType == bq_BY_NODE_ID) {
            if (nodeOffset >= 0)
                initialStep = offsetToStep(nodeOffset, stepWidth);
        } else
            throw new AppException("INTERNAL ERROR");

        return initialStep;
    }

    /**
     * Turns the laid-out step into a chapter percent. That percent replaces requestedPercent in the
     * call to super.
     */
    @Override
    public void onChapterLaidOut(int initialStep,
                                 float stepWidth, int width, int height, int locatorType,
                                 float requestedPercent, int nodeOffset) {
        ChapterModel data = getChapterModel ();

        // When updateWindowSize returns true, the changed model is written back to the book
        // session.
        if (data.updateWindowSize(width, height))
            getBookSession().updateChapterModel(data);

        final int bq_BY_STEP = Locator.LocatorType.BY_STEP.ordinal();
        final int bq_BY_PERCENT = Locator.LocatorType.BY_PERCENT.ordinal();
        final int bq_BY_RELATIVE_PAGE = Locator.LocatorType.BY_RELATIVE_PAGE.ordinal();

        final int bq_BY_NODE_OFFSET_ONLY = Locator.LocatorType.BY_NODE_OFFSET_ONLY.ordinal();
        final int bq_BY_NODE_OFFSET_PERCENT = Locator.LocatorType.BY_NODE_OFFSET_PERCENT.ordinal();
        final int bq_BY_NODE_ID = Locator.LocatorType.BY_NODE_ID.ordinal();

        // The percent follows the branch that chose the step: computed from the step for step,
        // relative-page and offset cases, passed through for BY_PERCENT and for an offset-less
        // BY_NODE_OFFSET_PERCENT, and left at 0 for BY_NODE_ID without an offset.
        float percent = 0;
        if (locatorType == bq_BY_STEP) {
            percent = data.percentForStep(initialStep);
        } else if (locatorType == bq_BY_PERCENT) {
            percent = requestedPercent;
        } else if (locatorType == bq_BY_RELATIVE_PAGE) {
            percent = data.percentForStep(initialStep);
        } else if ((locatorType == bq_BY_NODE_OFFSET_ONLY) || (locatorType == bq_BY_NODE_OFFSET_PERCENT)) {
            if (nodeOffset >= 0)
                percent = data.percentForStep(initialStep);
            else if (locatorType == bq_BY_NODE_OFFSET_PERCENT)
                percent = requestedPercent;
        } else if (locatorType == bq_BY_NODE_ID) {
            if (nodeOffset >= 0)
                percent = data.percentForStep(initialStep);
        } else {
            throw new AppException("INTERNAL ERROR");
        }

        // Both are stored before the super call, so anything it calls already sees the new width
        // and percent.
        this.stepLength = stepWidth;
        this.progress = percent;

        super.onChapterLaidOut(initialStep, stepWidth, width, height, locatorType, percent, nodeOffset);
    }

    @Override
    public boolean hasLayout() {
        return stepIndex >= 0;
    }

    @Override
    public int getFirstPageIndex() {
        if (!hasLayout())
            throw new AppException("INTERNAL ERROR");

        return stepIndex;
    }

    @Override
    protected void updateReaderUi(int step, boolean[] calculateStats) {
        // Recorded before the super call so getFirstPageIndex returns the new step while the base
        // class updates the UI.
        stepIndex = step;

        super.updateReaderUi(step, calculateStats);
    }

    public ChapterModel getChapterModel() {
        return (ChapterModel) getChapterData();
    }

    public void setNodeLocation(int step, String path, int nodeOffset) {
        // Updates are dropped while the web view has a select callback, so an active text
        // selection keeps the stored node location.
        if (!getEpubWebView().hasSelectCallback()) {
            this.nodeLocation = step;
            this.nodeId = path;
            this.nodeOffset = nodeOffset;
        }
    }

    public float getStepLength() {
        if (stepLength == -1)
            throw new AppException("INTERNAL ERROR");
        return stepLength;
    }

    @Override
    public int getPendingStepIndex() {
        return nodeLocation;
    }

    @Override
    public String getChapterLocation() {
        return nodeId;
    }

    @Override
    public int getChapterPageOffset() {
        return nodeOffset;
    }

    public void applyState(PageLocator locations) {
        ChapterModel data = getChapterModel();

        // One-element out-parameter filled by stepForLocator; it is passed on only when set to
        // true, otherwise null is passed.
        boolean[] calculateStats = new boolean[1];
        int splitIndex = data.stepForLocator(locations, calculateStats);

        goToPageChecked(splitIndex, !calculateStats[0] ? null : calculateStats);
    }

    @Override
    public void goToPageChecked(int exactPageNumber, boolean[] fullMeasure) {
        super.goToPageChecked(exactPageNumber, fullMeasure);

        // evaluateJavascript exists from KitKat on; older systems run the same script through a
        // javascript: URL. Every script call in this class uses this split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("javascript:zenneNix.main.gotoStepByStep(" + exactPageNumber + ");", null);
        else
            webView.loadUrl("javascript:zenneNix.main.gotoStepByStep(" + exactPageNumber + ");");
    }

    public void gotoStepByNodeLocation(AnchorLocator mContainerLocation) {
        checkReadyState();

        String nodeId = mContainerLocation.getAnchor();
        int nodeOffset = mContainerLocation.getOffset();
        // -1 tells the script that no percent was given; only AnchorPercentLocator supplies one.
        // JSONObject.quote turns the id into a quoted JavaScript string literal.
        float nodePercent = -1.0f;
        if (mContainerLocation instanceof AnchorPercentLocator)
            nodePercent = ((AnchorPercentLocator) mContainerLocation).getPercent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("javascript:zenneNix.main.gotoStepByNodeLocation(" + getChapterId() + "," + JSONObject.quote(nodeId) + "," + nodeOffset + "," + nodePercent + ");", null);
        else
            webView.loadUrl("javascript:zenneNix.main.gotoStepByNodeLocation(" + getChapterId() + "," + JSONObject.quote(nodeId) + "," + nodeOffset + "," + nodePercent + ");");
    }

    public void gotoStepByNodeId(IdLocator nodeLocation) {
        checkReadyState();

        String nodeId = nodeLocation.getId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("javascript:zenneNix.main.gotoStepByNodeId(" + getChapterId() + "," + JSONObject.quote(nodeId) + ");", null);
        else
            webView.loadUrl("javascript:zenneNix.main.gotoStepByNodeId(" + getChapterId() + "," + JSONObject.quote(nodeId) + ");");
    }

    public void gotoPosition(int nodeOffset, float nodePercent) {
        int newPage = 0;

        // The offset is preferred over the percent, and when both are negative the chapter goes to
        // step 0. For example, offset 2500 with step length 1000 gives step 2.
        if (nodeOffset >= 0)
            newPage = offsetToStepIndex(nodeOffset);
        else if (nodePercent >= 0)
            newPage = getChapterModel().stepForPercent(nodePercent);

        progress = -1;
        goToPage(newPage);
    }

    public void gotoOffset(int nodeOffset) {
        int newPage = 0;

        if (nodeOffset >= 0)
            newPage = offsetToStepIndex(nodeOffset);

        progress = -1;
        goToPage(newPage);
    }

    public void gotoAnchor(String anchor) {
        String anchorIdStr = anchor.trim();
        // Only a leading '#' is removed after trimming, so " #intro" becomes "intro".
        if (anchorIdStr.indexOf('#') == 0)
            anchorIdStr = anchorIdStr.substring(1);

        Chapter cID = getChapterModel().getChapter();

        getEpubWebView().navigateToPosition(cID, anchorIdStr);
    }

    public void gotoLocation(String bookmarks, String highlights) {
        // Either argument may be null, and then that restore is skipped.
        if (bookmarks != null)
            highlightSearch(bookmarks);
        if (highlights != null)
            annotateNode(highlights);
    }

    public void highlightSearch(String contentChapter) {
        searchHighlights.restoreBookmarkPositions(contentChapter);
    }

    public void annotateNode(String contentChapter) {
        annotations.restoreNotePositions(contentChapter);
    }

    public void addAnnotation(int x,
                              int y, int height, String startNodeId, int startOffset,
                              String endNodeId, int endOffset, int uniqueKey, String noteText, boolean realNote) {
        annotations.createNote(x,
                y, height, startNodeId, startOffset,
                endNodeId, endOffset, uniqueKey, noteText, realNote);
    }

    public JSONObject getAnnotationsJson() {
        return annotations.toJson();
    }

    public JSONObject getSearchJson() {
        return searchHighlights.toJson();
    }

    @Override
    public void addNotes(LinkedList<Bookmark> searchHighlights) {
        // Both this method and applyNotes pass their list into the same bookmark manager.
        this.searchHighlights.injectBookmarks(searchHighlights);
    }

    @Override
    public void applyNotes(LinkedList<Bookmark> bookmarks) {
        this.searchHighlights.injectBookmarks(bookmarks);
    }

    @Override
    public void addBookmarks(LinkedList<Highlight> emptyHighlights) {
        annotations.injectNotes(emptyHighlights);
    }

    public void addNote(String bookEpub, Highlight annotation) {
        annotations.updateNote(bookEpub, annotation);
    }

    public void removeNote(Highlight annotation) {
        annotations.deleteNote(annotation);
    }

    @Override
    public void removeBookmarks(LinkedList<Highlight> annotations) {
        this.annotations.deleteNotes(annotations);
    }

    public int pageNumberForOffset(int nodeOffset) {
        // Pages are 1-based. With step length 1000 and offset 2600, exactPage is 2.6 and
        // pagePlatform is 2; with two pages per step the result is 2*2+1+round(0.6)=6, so the
        // later half of a step maps to its second page, and with one page per step it is 3.
        float exactPage = (1.0f * nodeOffset) / getStepLength();
        int pagePlatform = (int) Math.floor(exactPage);

        int pageNumber;
        if (getChapterData().getPagesPerStep() == 2)
            pageNumber = 2 * pagePlatform + 1 + Math.round(exactPage - pagePlatform);
        else
            pageNumber = 1 + pagePlatform;

        return pageNumber;
    }

    public LinkedList<Highlight> getSearchResults() {
        // Null is returned unchanged when the book has no highlights for this chapter index.
        LinkedList<Highlight> searchResults = getBookSession().getBookAnnotations().getHighlightsAt(getChapterData().getChapterIndex());
        if (searchResults == null)
            return null;
        else
            return searchResults;
    }

    @Override
    public void applyState(PageLocation cfi) {
        // Copied into finals so the deferred Runnable can use them after this call returns.
        final String bookEpub = cfi.getStartLocation();
        final int pageNumber = cfi.getStartOffset();
        final String bookEpubNote = cfi.getEndLocation();
        final int pageNextNumber = cfi.getEndOffset();

        runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                BookAnnotations searchResults = getBookSession().getBookAnnotations();
                int oldResultIndex = searchResultIndex;
                // A fresh id comes from the book annotations, and the previous id goes along with
                // it in the script call.
                searchResultIndex = searchResults.nextId();
                int newResultIndex = searchResultIndex;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript("javascript:zenneNix.main.showResultTextSearch(" + newResultIndex + "," + oldResultIndex + "," + JSONObject.quote(bookEpub) + "," + pageNumber + "," + JSONObject.quote(bookEpubNote) + "," + pageNextNumber + ");", null);
                else
                    webView.loadUrl("javascript:zenneNix.main.showResultTextSearch(" + newResultIndex + "," + oldResultIndex + "," + JSONObject.quote(bookEpub) + "," + pageNumber + "," + JSONObject.quote(bookEpubNote) + "," + pageNextNumber + ");");
            }
        });
    }

    @Override
    public void applySettings(ReadingMode chapter) {
        // The color string is put into the script unquoted, so it must already be a valid script
        // expression.
        final String backgroundColor = ReaderStyles.getBackgroundColor(chapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("javascript:zenneNix.main.updateBackgroundColor(" + backgroundColor + ");", null);
        else
            webView.loadUrl("javascript:zenneNix.main.updateBackgroundColor(" + backgroundColor + ");");
    }

    public int offsetToStepIndex(int nodeOffset) {
        return offsetToStep(nodeOffset, getStepLength());
    }

    public static int offsetToStep(int nodeOffset, float nodeStepWidth) {
        // Floors the division, so 999/1000 gives step 0 and 1000/1000 gives step 1; a negative
        // offset floors to a negative step, which is why callers check for >= 0 first.
        int exactStep = (int) Math.floor(1.0f * nodeOffset / nodeStepWidth);
        return exactStep;
    }

    @Override
    public float getScrollPosition() {
        // The stored layout percent is used until a step move resets it to -1.
        if (progress != -1)
            return progress;
        else
            return getChapterModel().percentForStep(getFirstPageIndex());
    }

    public boolean hasNextStep2() {
        // Throws while the step count is unknown; otherwise true when at least one step follows
        // the current one.
        if (!stepCount.isKnown())
            throw new AppException("INTERNAL ERROR");
        else
            return getFirstPageIndex() + 1 < stepCount.get();
    }

    public boolean hasPreviousStep2() {
        return (getFirstPageIndex() - 1 >= 0);
    }

    @Override
    public int getPreviousStepIndex() {
        checkReadyState();

        // Stays -1 when there is no step to move to, and then no navigation happens.
        int newPage = -1;
        if (hasPreviousStep2()) {
            progress = -1;
            newPage = getFirstPageIndex() - 1;
            goToPage (newPage);
        }

        return newPage;
    }

    @Override
    public int getNextStepIndex() {
        checkReadyState();

        int newPage = -1;
        if (hasNextStep2()) {
            progress = -1;
            newPage = getFirstPageIndex() + 1;
            goToPage (newPage);
        }

        return newPage;
    }

    @Override
    public int getPageCount() {
        int stepIndex = getFirstPageIndex();
        int numberOfPages = getChapterModel().pageCountForStep(stepIndex);
        return numberOfPages;
    }

    @Override
    public void detachView(Locator mNavCurrent) {
        // Locator types other than these three are ignored.
        if (mNavCurrent instanceof AnchorLocator)
            gotoStepByNodeLocation((AnchorLocator) mNavCurrent);
        else if (mNavCurrent instanceof PageLocator)
            applyState((PageLocator) mNavCurrent);
        else if (mNavCurrent instanceof IdLocator)
            gotoStepByNodeId((IdLocator) mNavCurrent);
    }

    @Override
    public void reset() {
        EpubWebView wv = getWebView();

        StringBuilder sb = new StringBuilder();

        // Only announces a coming relayout to the page script; attachView sends the relayout
        // itself.
        sb.append("zenneNix.main.beforeRelayout();");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            wv.evaluateJavascript("javascript:" + sb.toString(), null);
        else
            wv.loadUrl("javascript:" + sb.toString());
    }

    @Override
    public void attachView(Locator mNavCurrent, boolean mForcePagination) {
        ChapterModel data = getChapterModel();
        EpubWebView wv = getWebView();

        final int chapID = getChapterId();
        final int chapterIndex = data.getChapterIndex();
        final boolean swipeDoublePageModeInSession = mForcePagination;

        // Holds the pages-per-step count, which doRelayout receives in this position.
        int swFontWidth = data.getPagesPerStep();

        int windowWidth = wv.getWidth();
        int windowHeight = wv.getHeight();

        // Index 0 is the left padding, 1 the top and 2 the right; no bottom padding is passed to
        // the script.
        int[] padding = ReaderStyles.getPadding(this);
        final int windowPaddingLeft = padding[0];
        final int windowPaddingTop = padding[1];
        final int windowPaddingRight = padding[2];

        RelayoutParams params = new RelayoutParams(this, mNavCurrent);
        String pageDispositionStr = params.getPageDisposition();

        String nodeLocation = params.getNodeLocation();
        String nodeId = params.getNodeId();

        final int sdkInt = Build.VERSION.SDK_INT;

        StringBuilder sb = new StringBuilder();
        // Both calls are sent as one script, so the orientation style is replaced before
        // doRelayout runs. The RelayoutParams strings are inserted as they are, unquoted.
        sb.append("zenneNix.main.replaceStyleElement(\"bq_reader_aux_style_current_orient\",\"" + ReaderStyles.getOrientationCss(this) + "\");");
        sb.append("zenneNix.main.doRelayout(" + chapID + "," + chapterIndex + "," + sdkInt + "," + swFontWidth + "," + windowWidth + "," + windowHeight + "," + windowPaddingLeft + "," + windowPaddingTop + "," + windowPaddingRight + "," + pageDispositionStr + "," + nodeLocation + "," + nodeId + "," + swipeDoublePageModeInSession + ");");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            wv.evaluateJavascript("javascript:" + sb.toString(), null);
        else
            wv.loadUrl("javascript:" + sb.toString());
    }


    @Override
    public boolean isSelectionEnabled() {
        return true;
    }

    @Override
    public Bookmark getPendingNote() {
        LinkedList<Bookmark> cfis = getChapterNotes();
        // A null or empty list returns null before the layout is checked; otherwise
        // getFirstPageIndex throws when there is no layout yet.
        if (cfis == null || cfis.isEmpty())
            return null;

        int stepIndex = getFirstPageIndex();
        for (Bookmark cfi : cfis) {
            int pageNumber = cfi.getOffset();
            // An offset of -1 marks a bookmark with no step, and it never matches.
            if (pageNumber == -1)
                continue;

            if (pageNumber == stepIndex)
                return cfi;
        }

        return null;
    }

    @Override
    public float getScrollRatio() {
        // -1 stands for "no layout yet" instead of throwing the way getFirstPageIndex does.
        if (!hasLayout())
            return -1;
        else {
            int stepIndex = getFirstPageIndex();
            return getChapterModel().scrollRatioForStep(stepIndex);
        }
    }
}
