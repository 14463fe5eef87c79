/*
 * Stand-in for the PDF SDK (not served here): the SDK's checked exception. The stand-in raises it
 * for PDFBox I/O failures, a document still locked by its password, and pages out of range.
 */
package com.soldebex.common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
