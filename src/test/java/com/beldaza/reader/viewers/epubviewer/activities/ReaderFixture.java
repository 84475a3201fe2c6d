package com.beldaza.reader.viewers.epubviewer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldaza.reader.R;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.TestBooks;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;
import com.beldaza.reader.core.view.epubr.EpubWebView;
import com.beldaza.reader.core.view.epubr.pagecalc.PageCalcJsBridge;
import com.beldaza.reader.core.view.epubr.read.EpubJavascriptInterface;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;
import com.beldaza.reader.intents.BookIntentFactory;
import com.beldaza.shopserver.ShopServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reader opened as the app opens it: the shop's stand-in server, a user with this device, the
 * test EPUB (TestBooks: two chapters) in the library, EpubActivity started with the open-book
 * intent. Robolectric's WebView neither runs scripts nor gets a size from layout, so the fixture
 * gives the web views the reader's size, and answers for the chapter page's script: it calls the
 * bridge ("Android") with what the template sends back for the script call the reader made.
 */
class ReaderFixture {

    static final String ISBN = TestShop.SPANISH_EPUB;
    private static final Pattern RELAYOUT = Pattern.compile(
            "doRelayout\\((\\d+),(\\d+),\\d+,(\\d+),(\\d+),(\\d+),\\d+,\\d+,\\d+,(null|\\[([-\\d]+),([-\\d]+),([-\\d.]+),([-\\d]+)\\]),(null|\\[.*?\\]),(null|\".*?\"),\\w+\\);");

    final Context context = RuntimeEnvironment.getApplication();
    Book book;
    ActivityController<EpubActivity> controller;
    EpubActivity activity;

    ReaderFixture() throws Exception {
        TestShop.start(TestShop.EMAIL);
        ShopServer.addToLibrary(TestShop.EMAIL, ISBN, "purchase");
        book = TestBooks.storeBook(ISBN, "epub");
        TestBooks.writeDownloadedEpub(book, context);
        LinkedList<Book> books = new LinkedList<Book>();
        books.add(book);
        ReaderSettings.getInstance().getSession().addBooks(books, context);
    }

    /**
     * Closes the reader; its tasks share the app's task queue, where each waits for those before
     * it: they are let finish before the server stops.
     */
    void close() {
        if (controller != null) {
            controller.close();
        }
        TestShop.finishTasks();
        ShopServer.stop();
    }

    /**
     * Starts the reader as MainAppActivity.openBook does, and lays its views out.
     */
    EpubActivity open() {
        Intent intent = BookIntentFactory.createOpenBookIntent(context, book);
        ReaderSettings.getInstance().setOffline(true);
        controller = Robolectric.buildActivity(EpubActivity.class, intent).setup();
        activity = controller.get();
        TestShop.finishTasks();
        sizeWebViews();
        return activity;
    }

    void sizeWebViews() {
        ViewGroup reader = activity.getReaderView();
        for (int i = 0; i < reader.getChildCount(); i++) {
            if (reader.getChildAt(i) instanceof EpubWebView) {
                EpubWebView view = (EpubWebView) reader.getChildAt(i);
                shadowOf(view).performSuccessfulPageLoadClientCallbacks();
                ReflectionHelpers.setField(View.class, view, "mRight", reader.getWidth());
                ReflectionHelpers.setField(View.class, view, "mBottom", reader.getHeight());
                ReflectionHelpers.callInstanceMethod(EpubWebView.class, view, "onSizeChanged",
                        ClassParameter.from(int.class, reader.getWidth()), ClassParameter.from(int.class, reader.getHeight()),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
            }
        }
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    EpubWebView view(int id) {
        return (EpubWebView) activity.findViewById(id);
    }

    EpubWebViewToRead current() {
        return activity.getReaderView().getEpubReaderAreaMgr().getReadPager().getCurrView();
    }

    EpubWebViewToRead next() {
        return activity.getReaderView().getEpubReaderAreaMgr().getReadPager().getNextView();
    }

    /**
     * Opened, counted (chapter one three pages, chapter two two) and laid out: chapter one shown
     * at its first page, chapter two ready in the next view.
     */
    EpubActivity openAndLayOut() {
        open();
        countPages(3, 2);
        answerRelayout(current(), -1, "/0/1/0");
        answerRelayout(next(), -1, "/0/1/0");
        return activity;
    }

    int chapterShown() {
        return current().getCurrentEpubChapterInWebViewReadState().getChapter().getIndex();
    }

    /**
     * The bottom bar's page label, e.g. "2 / 5".
     */
    String pageLabel() {
        return ((TextView) activity.findViewById(R.id.epubr_viewer_bottombar_page_value)).getText().toString();
    }

    /**
     * A tap on the page, which the page's script reports with its place in pixels.
     */
    void tap(int x) {
        bridge(current()).onClickOnReader(x, 200);
        idle();
    }

    static String script(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    static String html(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The page-calculation view counts each chapter it is given: the first chapter is as wide as
     * the first number of pages, and so on.
     */
    void countPages(int... pagesPerChapter) {
        EpubWebView calc = view(R.id.epubr_viewer_webview_pagecalc);
        PageCalcJsBridge bridge = (PageCalcJsBridge) shadowOf(calc).getJavascriptInterface("Android");
        for (int pages : pagesPerChapter) {
            ChapterRenderer chapter = calc.getCurrentEpubChapterInWebView();
            Matcher call = lastRelayoutCall(calc);
            bridge.onChapterLayoutToPageCalc(chapter.getChapterId(), chapter.getChapter().getIndex(),
                    pages * Integer.parseInt(call.group(4)), Integer.parseInt(call.group(4)));
            idle();
        }
    }

    static Matcher lastRelayoutCall(WebView view) {
        Matcher call = RELAYOUT.matcher(script(view));
        if (!call.find()) {
            throw new AssertionError("no doRelayout in " + script(view));
        }
        return call;
    }

    /**
     * Answers the reading view's doRelayout as the template does: it asks Java for the step with
     * the locator it was given (nodeOffset being where the page found the node, in CSS pixels) and
     * goes there. Returns the step.
     */
    static int answerRelayout(EpubWebView view, int nodeOffset, String nodePath) {
        Matcher call = lastRelayoutCall(view);
        EpubJavascriptInterface bridge = (EpubJavascriptInterface) shadowOf(view).getJavascriptInterface("Android");
        int layoutId = Integer.parseInt(call.group(1));
        int width = Integer.parseInt(call.group(4));
        int step = bridge.onChapterLayoutToRead(layoutId, Integer.parseInt(call.group(2)), width, Integer.parseInt(call.group(5)),
                Integer.parseInt(call.group(7)), Integer.parseInt(call.group(8)), Float.parseFloat(call.group(9)),
                Integer.parseInt(call.group(10)), nodeOffset, width);
        if (step >= 0) {
            bridge.setCurrentStepNodeLocation(layoutId, step, nodePath, 0);
        }
        idle();
        return step;
    }

    static EpubJavascriptInterface bridge(EpubWebView view) {
        return (EpubJavascriptInterface) shadowOf(view).getJavascriptInterface("Android");
    }
}
