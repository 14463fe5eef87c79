/*
 * Stand-in for the PDF SDK (not served here): the tools' quick menu. The stand-in never shows
 * one; the type is what the quick-menu callbacks name.
 */
package com.soldebex.pdf.tools;

public class QuickMenu {
}
