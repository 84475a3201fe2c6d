// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.pdf;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): a page. The stand-in
 * shows no annotations; the viewer only names their type.
 */
public class Page {

    public class Annotation {
    }
}
