/*
 * Stand-in for the PDF SDK (not served here): an opened PDF document. Apache PDFBox does the work:
 * it opens the file (with the empty password, or later with the standard security handler's
 * password), counts the pages, reads the outline and extracts each page's text with the box of
 * every character, which text search and selection use. Annotations are kept in the PDFBox pages.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class PDFDoc {

    private final File file;
    /** Null while the document waits for its password. */
    private PDDocument document;
    /**
     * One reentrant lock serves as both the write and the read lock, so a thread that holds the
     * read lock may also take the write lock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<Integer, PageText> pageTexts = new HashMap<>();

    public PDFDoc(String filepath) throws PDFNetException {
        file = new File(filepath);
        try {
            document = PDDocument.load(file);
        } catch (InvalidPasswordException e) {
            // a user password is needed: initSecurityHandler reports false until one opens it
            document = null;
        } catch (IOException e) {
            throw new PDFNetException("Could not open " + filepath, e);
        }
    }

    /** True when the document opened without a password. */
    public boolean initSecurityHandler() {
        return document != null;
    }

    /** Opens the document with the password; false when the password is refused. */
    public boolean initStdSecurityHandler(String password) throws PDFNetException {
        if (document != null && !document.isEncrypted()) {
            return true;
        }
        try {
            PDDocument opened = PDDocument.load(file, password);
            if (document != null) {
                document.close();
            }
            synchronized (this) {
                document = opened;
                pageTexts.clear();
            }
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFNetException("Could not open " + file, e);
        }
    }

    /** The PDFBox document behind this one, for the other stand-in classes. */
    public PDDocument getPDDocument() throws PDFNetException {
        PDDocument opened = document;
        if (opened == null) {
            throw new PDFNetException("The document is closed or needs its password.");
        }
        return opened;
    }

    public int getPageCount() throws PDFNetException {
        return getPDDocument().getNumberOfPages();
    }

    /** Pages are numbered from 1. */
    public Page getPage(int pageNumber) throws PDFNetException {
        return new Page(this, getPDPage(pageNumber));
    }

    public PageIterator getPageIterator() throws PDFNetException {
        return new PageIterator(this, getPageCount());
    }

    /** The first top-level outline item; an invalid bookmark when the document has no outline. */
    public Bookmark getFirstBookmark() throws PDFNetException {
        PDDocumentOutline outline = getPDDocument().getDocumentCatalog().getDocumentOutline();
        return new Bookmark(this, outline == null ? null : outline.getFirstChild(), 1);
    }

    public void lock() {
        lock.lock();
    }

    /** Releases one hold of the lock, if the calling thread has one. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public boolean tryLockRead() {
        return lock.tryLock();
    }

    public void unlockRead() {
        unlock();
    }

    public void close() throws PDFNetException {
        PDDocument opened;
        synchronized (this) {
            opened = document;
            document = null;
            pageTexts.clear();
        }
        if (opened != null) {
            try {
                opened.close();
            } catch (IOException e) {
                throw new PDFNetException("Could not close " + file, e);
            }
        }
    }

    PDPage getPDPage(int pageNumber) throws PDFNetException {
        PDDocument opened = getPDDocument();
        if (pageNumber < 1 || pageNumber > opened.getNumberOfPages()) {
            throw new PDFNetException("No page " + pageNumber);
        }
        return opened.getPage(pageNumber - 1);
    }

    PDRectangle getCropBox(int pageNumber) throws PDFNetException {
        return getPDPage(pageNumber).getCropBox();
    }

    /** Writes the document, with its annotations, as a PDF file. */
    synchronized void save(OutputStream out) throws IOException, PDFNetException {
        getPDDocument().save(out);
    }

    /** Drops the extracted page texts; they are read again when needed. */
    synchronized void clearPageTexts() {
        pageTexts.clear();
    }

    synchronized PageText getPageText(int pageNumber) throws PDFNetException {
        PageText pageText = pageTexts.get(pageNumber);
        if (pageText == null) {
            pageText = extractPageText(pageNumber);
            pageTexts.put(pageNumber, pageText);
        }
        return pageText;
    }

    private PageText extractPageText(int pageNumber) throws PDFNetException {
        final PDRectangle box = getCropBox(pageNumber);
        final StringBuilder text = new StringBuilder();
        final List<float[]> boxes = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> textPositions) {
                    for (TextPosition position : textPositions) {
                        // TextPosition measures from the crop box's top left; page space has y upwards
                        float left = box.getLowerLeftX() + position.getXDirAdj();
                        float baseline = box.getLowerLeftY() + box.getHeight() - position.getYDirAdj();
                        float height = position.getHeightDir();
                        float[] charBox = {left, baseline - height * 0.25f,
                                left + position.getWidthDirAdj(), baseline + height, baseline};
                        String unicode = position.getUnicode();
                        for (int i = 0; i < unicode.length(); i++) {
                            if (Character.isWhitespace(unicode.charAt(i))) {
                                separate();
                            } else {
                                text.append(unicode.charAt(i));
                                boxes.add(charBox);
                            }
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    separate();
                }

                @Override
                protected void writeLineSeparator() {
                    separate();
                }

                @Override
                protected void writeParagraphEnd() {
                    separate();
                }

                /** Words and lines are parted by one space, which has no box. */
                private void separate() {
                    if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                        text.append(' ');
                        boxes.add(null);
                    }
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(pageNumber);
            stripper.setEndPage(pageNumber);
            stripper.getText(getPDDocument());
        } catch (IOException e) {
            throw new PDFNetException("Could not read the text of page " + pageNumber, e);
        }
        return new PageText(text.toString().trim(), boxes);
    }

    /** One page's text, with the box of each character in page space. */
    static final class PageText {

        final String text;
        /** The text in lower case, character for character. */
        final String folded;
        /** Per character: left, bottom, right, top, baseline; null for the spaces between words. */
        final float[][] boxes;

        PageText(String text, List<float[]> boxes) {
            this.text = text;
            this.folded = fold(text);
            this.boxes = boxes.subList(0, text.length()).toArray(new float[0][]);
        }

        /** Lower case and single spaces, with the same length as the text for one-space input. */
        static String fold(String s) {
            StringBuilder folded = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    if (folded.length() == 0 || folded.charAt(folded.length() - 1) != ' ') {
                        folded.append(' ');
                    }
                } else {
                    folded.append(Character.toLowerCase(c));
                }
            }
            return folded.toString();
        }

        /**
         * The character whose box holds the point, or else the nearest one within tolerance
         * points; -1 when there is none.
         */
        int charAt(double x, double y, double tolerance) {
            int nearest = -1;
            double best = tolerance;
            for (int i = 0; i < boxes.length; i++) {
                float[] b = boxes[i];
                if (b == null) {
                    continue;
                }
                double dx = x < b[0] ? b[0] - x : (x > b[2] ? x - b[2] : 0);
                double dy = y < b[1] ? b[1] - y : (y > b[3] ? y - b[3] : 0);
                double distance = Math.hypot(dx, dy);
                if (distance == 0) {
                    return i;
                }
                if (distance <= best) {
                    best = distance;
                    nearest = i;
                }
            }
            return nearest;
        }

        int wordStart(int index) {
            while (index > 0 && text.charAt(index - 1) != ' ') {
                index--;
            }
            return index;
        }

        /** Exclusive end of the word holding index. */
        int wordEnd(int index) {
            while (index < text.length() && text.charAt(index) != ' ') {
                index++;
            }
            return index;
        }

        /**
         * Quads covering the characters start (inclusive) to end (exclusive), one per line, eight
         * numbers each: lower left, lower right, upper right, upper left.
         */
        double[] quads(int start, int end) {
            List<double[]> lines = new ArrayList<>();
            double[] line = null;
            float baseline = 0;
            for (int i = start; i < end && i < boxes.length; i++) {
                float[] b = boxes[i];
                if (b == null) {
                    continue;
                }
                if (line == null || b[0] < line[0] || Math.abs(b[4] - baseline) > (b[3] - b[4]) / 2) {
                    line = new double[]{b[0], b[1], b[2], b[3]};
                    baseline = b[4];
                    lines.add(line);
                } else {
                    line[1] = Math.min(line[1], b[1]);
                    line[2] = Math.max(line[2], b[2]);
                    line[3] = Math.max(line[3], b[3]);
                }
            }
            double[] quads = new double[lines.size() * 8];
            for (int i = 0; i < lines.size(); i++) {
                double[] r = lines.get(i);
                double[] quad = {r[0], r[1], r[2], r[1], r[2], r[3], r[0], r[3]};
                System.arraycopy(quad, 0, quads, i * 8, 8);
            }
            return quads;
        }
    }
}
