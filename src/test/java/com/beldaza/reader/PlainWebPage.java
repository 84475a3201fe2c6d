/*
 * Stand-in for the web engine's drawing, which Robolectric does not have (a renderer, not rebuilt), registered for the
 * start only (StartTest). A web view reads the page that it loads from its server and reports the load to its
 * WebViewClient as a web view does (onPageStarted, then onPageFinished); it draws the page in plain form: its text
 * lines (headings larger, links blue), its input fields as boxes with their values and its buttons as grey boxes with
 * their words. No styles, scripts or images.
 */
package com.beldaza.reader;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class PlainWebPage extends ShadowWebView {

    private static final Pattern TOKEN = Pattern.compile("<(/?)(\\w+)([^>]*)>|([^<]+)");
    private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"");

    @RealObject
    private WebView web;

    /** The page's parts in order, each a kind (h, text, a, field, button) and its words. */
    private final List<String[]> parts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        String page;
        try {
            page = AppTestSupport.get(url);
        } catch (Exception e) {
            throw new IllegalStateException(url, e);
        }
        parts.clear();
        StringBuilder words = new StringBuilder();
        String kind = "text";
        Matcher token = TOKEN.matcher(page.replaceAll("(?s)<!.*?>|<(script|style|title)\\b.*?</\\1>", ""));
        while (token.find()) {
            if (token.group(4) != null) {
                words.append(plain(token.group(4)).replaceAll("\\s+", " "));
                continue;
            }
            String tag = token.group(2).toLowerCase();
            if (!tag.matches("h\\d|p|br|div|li|form|button|a|input")) {
                continue;
            }
            if (words.toString().trim().length() > 0) {
                parts.add(new String[] {kind, words.toString().trim()});
            }
            words.setLength(0);
            boolean opens = token.group(1).isEmpty();
            kind = opens && tag.matches("h\\d") ? "h" : opens && tag.matches("button|a") ? tag : "text";
            if (opens && tag.equals("input") && !token.group(3).contains("type=\"hidden\"")) {
                Matcher value = VALUE.matcher(token.group(3));
                parts.add(new String[] {"field", value.find() ? plain(value.group(1)) : ""});
            }
        }
        // The engine draws the page; here onDraw below does.
        web.setWillNotDraw(false);
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    private static String plain(String html) {
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** The engine sets the view's frame; here the view's own setFrame does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        float dp = web.getResources().getDisplayMetrics().density;
        int width = (int) (web.getWidth() - 32 * dp);
        Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        box.setStrokeWidth(dp);
        canvas.save();
        canvas.translate(16 * dp, 16 * dp);
        for (String[] part : parts) {
            TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize((part[0].equals("h") ? 24 : 16) * dp);
            text.setTypeface(part[0].equals("h") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            text.setColor(part[0].equals("a") ? Color.BLUE : Color.BLACK);
            boolean boxed = part[0].equals("field") || part[0].equals("button");
            int inner = boxed ? (int) (8 * dp) : 0;
            StaticLayout lines = StaticLayout.Builder.obtain(part[1], 0, part[1].length(), text, width - 2 * inner).build();
            float right = part[0].equals("button") ? text.measureText(part[1]) + 2 * inner : width;
            if (boxed) {
                box.setStyle(Paint.Style.FILL);
                box.setColor(part[0].equals("button") ? Color.LTGRAY : Color.WHITE);
                canvas.drawRect(0, 0, right, lines.getHeight() + 2 * inner, box);
                box.setStyle(Paint.Style.STROKE);
                box.setColor(Color.DKGRAY);
                canvas.drawRect(0, 0, right, lines.getHeight() + 2 * inner, box);
            }
            canvas.save();
            canvas.translate(inner, inner);
            lines.draw(canvas);
            canvas.restore();
            canvas.translate(0, lines.getHeight() + 2 * inner + 12 * dp);
        }
        canvas.restore();
    }
}
