/*
 * Keeps a stack of up to 100 LocatorTarget positions so the reader can step back, and keeps the
 * bottom bar's previous button enabled exactly while entries remain.
 */
package com.beldaza.reader.core.view.epubr;

import com.beldaza.reader.core.view.epubr.target.LocatorTarget;

import java.util.LinkedList;

public class NavigationHistory {

    protected EpubReaderView view;
    protected LinkedList<LocatorTarget> history = new LinkedList<>();

    public NavigationHistory(EpubReaderView view) {
        this.view = view;
    }

    public EpubReaderView getView() {
        return view;
    }

    public void push(LocatorTarget locatorPos) {
        // At 100 entries the oldest one is dropped before adding, so the list never grows past
        // 100.
        if (this.history.size() >= 100) {
            this.history.removeFirst();
        }
        this.history.add(locatorPos);
        this.view.getEpubReaderBottomBar().setPreviousButtonEnabled(true);
    }

    public void clear() {
        discardAll();
    }
    private void discardAll() {
        this.history.clear();
        this.view.getEpubReaderBottomBar().setPreviousButtonEnabled(false);
    }

    public void undo() {
        if (!this.history.isEmpty()) {
            // The newest entry comes off first; the button is disabled only once this pop empties
            // the list.
            LocatorTarget t = this.history.removeLast();
            getView().getEpubReaderAreaMgr().getAnimationArea().navigateToTarget(t, true);
            if (this.history.isEmpty()) {
                this.view.getEpubReaderBottomBar().setPreviousButtonEnabled(false);
            }
        }
    }
}
