// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.view;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): a page as the reader
 * lays it out. The viewer only names the type.
 */
public class PDFVPage {
}
