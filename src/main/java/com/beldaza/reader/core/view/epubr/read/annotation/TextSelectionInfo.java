package com.beldaza.reader.core.view.epubr.read.annotation;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Build;
import android.webkit.WebView;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** This class carries information about the text selection, read from the WebView.
 * It can be used as this is read on click (or other event) on a selected text.
 */
public class TextSelectionInfo {

    protected StepReadChapter presenter;

    /** @return readcontext for this selection. */
    public EpubWebViewToRead getReader() {
        return presenter.getWebView();
    }

    protected float left;
    protected float top;
    protected float right;
    protected float bottom;
    protected float scrollY;
    protected String selectedText;

    public TextSelectionInfo(StepReadChapter presenter) {
        this.presenter = presenter;
    }

    /** Left coordinate of the select area. Ignoring paging issues.
     * @return left boundary. */
    public float getLeft() {
        return left;
    }

    /** Top coordinate of the select area. Ignoring paging issues.
     * Includes down drop part of a text.
     * @return top boundary. */
    public float getTop() {
        return top;
    }

    /** Right coordinate of the select area. Ignoring paging issues.
     * @return right boundary. */
    public float getRight() {
        return right;
    }

    /** Bottom coordinate of the select area. Ignoring paging issues.
     * Includes down drop part of a text.
     * @return bottom boundary. */
    public float getBottom() {
        return bottom;
    }

    public float getScrollY() {
        return scrollY;
    }

    public String getSelectedText() {
        return selectedText;
    }

    /** Updates selection boundaries if there are any.
     * @return true if there is really a selection. */
    public boolean update() {
        Rect rect = new Rect();
        float[] selHeight = new float[1];
        // The read must come first because it fills rect and selHeight, which updateSelection then
        // converts.
        selectedText = readSelectedText(rect, selHeight);
        return updateSelection(rect, selHeight);
    }

    /** This is where we transform from coordinates relative to WebView to coordinates adapted to paging. */
    private boolean updateSelection(Rect rect, float[] selHeight) {
        boolean ret = false; //unless...

        EpubWebViewToRead webView = getReader();
        float firstPageOffset = presenter.getStepLength() * presenter.getFirstPageIndex();

        left = rect.left;
        top = rect.top;
        right = rect.right;
        bottom = rect.bottom;
        // Coordinates are shifted back by the width of the pages before the first shown one. With
        // step length 800 and first page index 3 the offset is 2400, so a left of 2500 becomes
        // 100. Values at or below the offset are left as they are.
        if (left > firstPageOffset) left -= firstPageOffset;
        if (right > firstPageOffset) right -= firstPageOffset;

        //if the page is scrolled we correct in relation to the starting chapter view.
        scrollY = webView.getScrollY();
        // Only a positive vertical scroll is subtracted, making top and bottom relative to the
        // visible part of the view.
        if (scrollY > 0) {
            top -= scrollY;
            bottom -= scrollY;
        }

        // The insets shrink the raw box by fractions of the line height. With selHeight 50, left
        // moves in by round(50/25)=2, top down by 25, right in by round(12.5)=13 and bottom up by
        // 25.
        left += Math.round(selHeight[0] * 1.0f / 25.0f);

        top += selHeight[0] / 2;

        float pe = 1.0f / 4.0f;
        right -= Math.round(selHeight[0] * pe);
        bottom -= selHeight[0] / 2;

        // the selection counts only if it lies vertically inside the view
        int height = webView.getHeight();
        // Both edges must lie within 0..height inclusive. A selection partly outside the view
        // reports false, though the fields are still updated.
        if (!(top < 0) && !(bottom < 0) && !(top > height) && !(bottom > height)) {
            ret = true;
        }

        return ret;
    }

    /** Read selection from the WebView. */
    private String readSelectedText(Rect rect, float[] selHeight) {
        // Before API 16 the selection is read from WebView itself. From 16 on it is read from the
        // WebView's provider object, so the fields and getSelection are looked up there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return readSelectionLegacy(rect, selHeight);
        } else {
            return readSelectionModern(rect, selHeight);
        }
    }

    /** Reads the selection on versions before Jelly Bean. */
    @SuppressWarnings("deprecation")
    private String readSelectionLegacy(Rect rect, float[] selHeight) {
        EpubWebViewToRead webView = getReader();
        try {
            @SuppressLint("DiscouragedPrivateApi")
            Field textSelectionRegion =
                    WebView.class.getDeclaredField("mTextSelectionRegion");
            textSelectionRegion.setAccessible(true);
            Region region = (Region)textSelectionRegion.get(webView);
            if (region.isRect()) {
                rect.set(region.getBounds());
                selHeight[0] = rect.height();
            } else {
                RegionIterator regionIterator = new RegionIterator(region);
                Rect regRect = new Rect();
                regionIterator.next(regRect);
                int minX = regRect.left;
                int minY = regRect.top;
                int maxX = regRect.right;
                int maxY = regRect.bottom;
                selHeight[0] = maxY - minY;

                // The region may hold several rectangles, one per line. Only the top-most
                // rectangle's left and the bottom-most rectangle's right are kept, giving a box
                // from selection start to end. selHeight stays the height of the first rectangle
                // returned.
                while (regionIterator.next(regRect)) {
                    if (regRect.top < minY) {
                        minX = regRect.left;
                        minY = regRect.top;
                    }
                    if (regRect.bottom > maxY) {
                        maxX = regRect.right;
                        maxY = regRect.bottom;
                    }
                }
                rect.set(minX, minY, maxX, maxY);
            }
        } catch (IllegalAccessException e) {
            // Reflection failures are rethrown as unchecked AppException, so callers handle no
            // checked exception.
            throw new AppException(e);
        } catch (NoSuchFieldException e) {
            throw new AppException(e);
        }

        return callGetSelection(WebView.class, webView);
    }


    /**
     * Reads the selection from the WebView provider on Jelly Bean and later.
     */
    private String readSelectionModern(Rect rect, float[] selHeight) {
        Class<?> providerClass;
        Object provider;
        //region Try to read values
        //we use the traditional way to do this: find the class for the provider and the fields for selection
        try {
            EpubWebViewToRead webView = getReader();
            Field mProvider = WebView.class.getDeclaredField("mProvider");
            mProvider.setAccessible(true);
            provider = mProvider.get(webView);
            providerClass = provider.getClass();

            Field mSelectCursorBase;
            Field mSelectCursorExtent;
            Field mSelectCursorBaseTextQuad;
            // API 16 names the two selection handles Left/Right, while later releases name them
            // Base/Extent. Only the field names differ.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                mSelectCursorBase = providerClass.getDeclaredField("mSelectCursorLeft");
            } else {
                mSelectCursorBase = providerClass.getDeclaredField("mSelectCursorBase");
            }
            mSelectCursorBase.setAccessible(true);
            Point mSelectCursorBasePt = (Point) mSelectCursorBase.get(provider);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                mSelectCursorExtent = providerClass.getDeclaredField("mSelectCursorRight");
            } else {
                mSelectCursorExtent = providerClass.getDeclaredField("mSelectCursorExtent");
            }
            mSelectCursorExtent.setAccessible(true);
            Point mSelectCursorExtentPt = (Point) mSelectCursorExtent.get(provider);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                mSelectCursorBaseTextQuad = providerClass.getDeclaredField("mSelectCursorLeftTextQuad");
            } else {
                mSelectCursorBaseTextQuad = providerClass.getDeclaredField("mSelectCursorBaseTextQuad");
            }
            mSelectCursorBaseTextQuad.setAccessible(true);

            //Normalize points: case 1: from top to down
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN || mSelectCursorBasePt.y <= mSelectCursorExtentPt.y && mSelectCursorBasePt.x <= mSelectCursorExtentPt.x) {
                rect.set((int) mSelectCursorBasePt.x, (int) mSelectCursorBasePt.y, (int) mSelectCursorExtentPt.x, (int) mSelectCursorExtentPt.y);
            } else { //Normalize points: case 2: from last line beginning to top.
                rect.set((int) mSelectCursorExtentPt.x, (int) mSelectCursorExtentPt.y, (int) mSelectCursorBasePt.x, (int) mSelectCursorBasePt.y);
                mSelectCursorBaseTextQuad = providerClass.getDeclaredField("mSelectCursorExtentTextQuad");
                mSelectCursorBaseTextQuad.setAccessible(true);
            }

            //now we draw form top to center maintaining font size for dropdown
            Object mSelHRingRadius = mSelectCursorBaseTextQuad.get(provider);
            Class<?> mSelHRingRadiusClass = mSelHRingRadius.getClass();
            Field p1 = mSelHRingRadiusClass.getDeclaredField("p1");
            p1.setAccessible(true);
            PointF p1Pt = (PointF) p1.get(mSelHRingRadius);
            Field p3 = mSelHRingRadiusClass.getDeclaredField("p3");
            p3.setAccessible(true);
            PointF p3Pt = (PointF) p3.get(mSelHRingRadius);
            // Line height is the vertical span of the start cursor's text quad (p3.y - p1.y). The
            // top is raised by it so the box covers the whole first line, not just the cursor
            // point.
            selHeight[0] = p3Pt.y - p1Pt.y;
            rect.set(
                    (int) rect.left,
                    (int) (rect.top - selHeight[0]),
                    (int) rect.right,
                    (int) rect.bottom);
        } catch (NoSuchFieldException e) {
            throw new AppException(e);
        } catch (IllegalAccessException e) {
            throw new AppException(e);
        }
        //endregion
        return callGetSelection(providerClass, provider);
    }

    /**
    * Finally gets the selected text
    * @param providerClass the class
    * @param provider instance
    */
    private String callGetSelection(Class<?> providerClass, Object provider) {
        String ret;
        try {
            // getDeclaredMethod finds only methods declared on this exact class, so the class
            // passed must be the one that declares getSelection.
            Method getSearchItem = providerClass.getDeclaredMethod("getSelection");
            getSearchItem.setAccessible(true);
            ret = (String) getSearchItem.invoke(provider);
        } catch (NoSuchMethodException e) {
            throw new AppException(e);
        } catch (InvocationTargetException e) {
            throw new AppException(e);
        } catch (IllegalAccessException e) {
            throw new AppException(e);
        }
        return ret;
    }

}
