// Hands the DOM of the page that contains it to the app's search parser, through the bridge
// that SearchParser registers as "Android" (JsParserBridge): each node is added under the
// current one and closed with gotoParent; finishParse delivers the tree.
function EpubReaderParseHTMLDoc() {
}

EpubReaderParseHTMLDoc.prototype.attributes = function (element) {
    var list = [];
    for (var i = 0; i < element.attributes.length; i++) {
        list.push(element.attributes[i].name + '="' + element.attributes[i].value + '"');
    }
    return list.join(' ');
};

EpubReaderParseHTMLDoc.prototype.walk = function (node) {
    for (var child = node.firstChild; child; child = child.nextSibling) {
        if (child.nodeType === 1) {
            // the scripts that SearchParser added around the page are no part of it
            if (child.id === 'bq_reader_aux_display_none' || child.id === 'bq_reader_aux_script_parser') {
                continue;
            }
            Android.addElement(child.tagName.toLowerCase(), this.attributes(child));
            this.walk(child);
        } else if (child.nodeType === 3) {
            Android.addTextNode(child.nodeValue);
        } else {
            Android.addNodeOther(child.nodeType, child.nodeValue || '');
        }
        Android.gotoParent();
    }
};

EpubReaderParseHTMLDoc.prototype.parse = function () {
    Android.addDocumentAndBody(this.attributes(document.body));
    this.walk(document.body);
    Android.finishParse();
};
