/*
 * Receives a page's DOM from JavaScript in the search web view and rebuilds it as a Java node
 * tree. The script must call addDocumentAndBody first, then add nodes and call gotoParent in tree
 * order, and call finishParse last, which hands the document to the parser. The cursor currentNode
 * marks where the next node is attached.
 */
package com.beldaza.reader.core.startup.search;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.beldaza.reader.core.util.dom.DocumentNode;
import com.beldaza.reader.core.util.dom.ElementNode;
import com.beldaza.reader.core.util.dom.Node;
import com.beldaza.reader.core.util.dom.OtherNode;
import com.beldaza.reader.core.util.dom.TextNode;

/*
* Interface between the JS script and the platform
* */
public class JsParserBridge {
    protected Context context;
    protected DocumentNode document;
    protected SearchParser parser;
    protected Node currentNode;

    public JsParserBridge(Context context, SearchParser parser) {
        this.context = context;
        this.parser = parser;
    }

    @JavascriptInterface
    public void logCat(String string) {
        Log.v("PopupSearchHTMLParserJSInterface", string);
    }

    @JavascriptInterface
    public void toast(String string) {
        Toast.makeText(context, string, Toast.LENGTH_LONG).show();
    }


    @JavascriptInterface
    public void addDocumentAndBody(String options) {
        document = new DocumentNode();
        ElementNode body = new ElementNode("body", options);
        document.addChild(body);
        // The body becomes the cursor, so the first added node goes under body.
        currentNode = body;
    }

    /**
     * Appends the node under the cursor and moves the cursor into it. Every added node, text nodes
     * included, must therefore be followed by a gotoParent call before a sibling is added.
     */
    @JavascriptInterface
    private void addMicroNode(Node node) {
        this.currentNode.addChild(node);
        this.currentNode = node;
        // Let other threads run
        Thread.yield();
    }

    @JavascriptInterface
    public void addElement(String tagName, String attributes) {
        ElementNode node = new ElementNode(tagName, attributes);
        addMicroNode(node);
    }

    /**
     * The node type is passed to OtherNode unchanged.
     */
    @JavascriptInterface
    public void addNodeOther(int nodeType, String value) {
        Node node = new OtherNode(nodeType, value);
        addMicroNode(node);
    }

    @JavascriptInterface
    public void addTextNode(String text) {
        Node node = new TextNode(text);
        addMicroNode(node);
    }

    @JavascriptInterface
    public void gotoParent() {
        // Moves the cursor up one level; each add needs one matching call.
        currentNode = currentNode.getParent();
    }

    @JavascriptInterface
    public void finishParse() {
        // WebView calls bridge methods on a background thread rather than the UI thread, so the
        // search in parseDocument runs off the UI thread.
        parser.parseDocument(document);
    }

}
