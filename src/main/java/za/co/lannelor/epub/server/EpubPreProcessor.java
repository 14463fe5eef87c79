/*
 * Rewrites an HTML page before it is served. It reads the whole stream, inserts a MathJax script
 * tag before </head>, and returns the result as a new byte stream.
 */
package za.co.lannelor.epub.server;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import nl.siegmann.epublib.util.IOUtil;

import timber.log.Timber;

public class EpubPreProcessor implements EpubServer.EpubHtmlPreprocessor {

    @Override
    public InputStream handle(EpubFileDescriptor descriptor, String fullPath) {

        String epubHtmlSrc = null;
        InputStream inputStream = descriptor.getInputStream();

        try {
            byte[] buffer;

            // Both branches decode the bytes as UTF-8; they differ only in naming the charset by
            // constant or by string.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                epubHtmlSrc = new String(IOUtil.toByteArray(inputStream), StandardCharsets.UTF_8);
            else epubHtmlSrc = new String(IOUtil.toByteArray(inputStream), "UTF-8");

            epubHtmlSrc = preparePageHtml(epubHtmlSrc);

            buffer = epubHtmlSrc.getBytes();
            inputStream = new ByteArrayInputStream(buffer);
        } catch (Exception e) {
            Timber.w(e,"Cannot convert inputStream into string");
        }

        // If reading or rewriting fails, the descriptor's own stream is returned in place of the
        // rewritten one.
        return inputStream;
    }

    public final String preparePageHtml(String epubHtmlSrc) {
        String mathJsHtml = "\n<script src='/shared-js/mathjax/tex-mml-svg.js' type='text/javascript' charset='utf-8'></script>\n";
        mathJsHtml += "</head>";

        // replace acts on every occurrence, and a page with no </head> passes through unchanged.
        epubHtmlSrc = epubHtmlSrc.replace("</head>", mathJsHtml);

        return epubHtmlSrc;
    }
}
