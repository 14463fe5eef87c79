/*
 * Stand-in for the PDF SDK (not served here): a low-level PDF object. It wraps a PDFBox COS
 * object, usually an annotation or action dictionary, and reads and writes its entries.
 */
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;

public class Obj {

    private final COSBase base;

    public Obj(COSBase base) {
        this.base = base instanceof COSObject ? ((COSObject) base).getObject() : base;
    }

    /** The dictionary entry for the key (read its object with value()), or null when absent. */
    public Obj get(String key) {
        return findObj(key);
    }

    /** The value object of an entry returned by get. */
    public Obj value() {
        return this;
    }

    /** The value stored under the key, or null when the dictionary has no such entry. */
    public Obj findObj(String key) {
        if (!(base instanceof COSDictionary)) {
            return null;
        }
        COSBase value = ((COSDictionary) base).getDictionaryObject(COSName.getPDFName(key));
        return value == null ? null : new Obj(value);
    }

    /** Stores a name object under the key. */
    public void putName(String key, String name) throws PDFNetException {
        if (!(base instanceof COSDictionary)) {
            throw new PDFNetException("Not a dictionary.");
        }
        ((COSDictionary) base).setName(COSName.getPDFName(key), name);
    }

    public String getName() throws PDFNetException {
        if (!(base instanceof COSName)) {
            throw new PDFNetException("Not a name object.");
        }
        return ((COSName) base).getName();
    }

    public String getAsPDFText() throws PDFNetException {
        if (base instanceof COSString) {
            return ((COSString) base).getString();
        }
        if (base instanceof COSName) {
            return ((COSName) base).getName();
        }
        throw new PDFNetException("Not a text object.");
    }

    /** Strings and names give their text; other objects their PDFBox description. */
    @Override
    public String toString() {
        if (base instanceof COSString) {
            return ((COSString) base).getString();
        }
        if (base instanceof COSName) {
            return ((COSName) base).getName();
        }
        return String.valueOf(base);
    }
}
