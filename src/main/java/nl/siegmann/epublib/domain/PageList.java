/*
 * Builds an ordered list of page references from a navigation document. The constructor derives a
 * base directory from the resource href and finds the nav element whose epub:type is "page-list",
 * falling back to "toc". parsePages then turns each anchor that DOMUtil returns into a
 * PageListReference resolved against the resources. Afterwards, pages can be looked up by position
 * or label, and the anchors' markup can be read as a JSON array.
 */
package nl.siegmann.epublib.domain;

import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.epub.DOMUtil;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import za.co.lannelor.util.helper.XMLElementHelper;

public class PageList implements Serializable {
    /**
     * Raw list of PageListReference objects in document order; each reference's index equals its
     * position here.
     */
    public final List pages;
    public final String baseUrl;

    public PageList(Resource resource, Resources resources) {
        pages = new ArrayList();
        // Must be set before parsePages runs, because every anchor href is prefixed with it.
        baseUrl = getBaseUrl(resource);
        Document document = ResourceUtil.getAsDocument(resource);
        Element pageListElement;
        pageListElement = DOMUtil.getFirstElementByTagNameAttributeValue(document.getDocumentElement(),
                "nav", "epub:type", "page-list");
        if (pageListElement == null) {
            pageListElement = DOMUtil.getFirstElementByTagNameAttributeValue(document.getDocumentElement(),
                    "nav", "epub:type", "toc");
        }
        // If neither nav element is found, pages stays empty and every lookup returns null.
        if (pageListElement != null) {
            parsePages(pageListElement, resources, baseUrl);
        }
    }

    /**
     * Keeps every path segment except the last, each followed by "/": "OEBPS/text/nav.xhtml" gives
     * "OEBPS/text/". An href without a slash gives "", which leaves anchor hrefs unchanged.
     */
    public final String getBaseUrl(Resource resource) {
        StringBuilder result = new StringBuilder();
        String[] pathArray = resource.getHref().split("/");
        if (pathArray.length > 1) {
            for (int i = 0; i < pathArray.length - 1; i++) {
                result.append(pathArray[i]).append("/");
            }
        }
        return result.toString();
    }

    public final void parsePages(Element pageListElement, Resources resources, String baseUrl) {
        List aElements = DOMUtil.getAllChildrenByTagName(pageListElement, "a");
        int index = 0;
        for (Object object : aElements) {
            Element aElement = (Element) object;
            String href = aElement.getAttribute("href");
            // Makes the href relative to the package root: with base "OEBPS/", "p1.xhtml#pg5"
            // becomes "OEBPS/p1.xhtml#pg5", while an href already starting with the base is kept
            // as is.
            if (!href.startsWith(baseUrl)) {
                href = baseUrl + href;
            }
            String fragment = "";
            if (href.contains("#")) {
                fragment = href.split("#")[1];
            }
            // The part before the first '#' is the file path used for lookup; for
            // "OEBPS/p1.xhtml#pg5" the path is "OEBPS/p1.xhtml" and the fragment is "pg5".
            String path = href.split("#")[0];
            String title = aElement.getTextContent();
            Resource referencedResource = resources.getByHref(path);
            String htmlElement = XMLElementHelper.elementToString(aElement);
            // The post-increment gives consecutive zero-based indexes that match the reference's
            // position in pages.
            PageListReference pageListReference = new PageListReference(referencedResource, title, fragment, htmlElement, index++);
            pages.add(pageListReference);
        }
    }

    /**
     * Out-of-range or negative positions return null instead of throwing.
     */
    public PageListReference getPage(int page) {
        if (page >= 0 && page < pages.size()) {
            return (PageListReference) pages.get(page);
        } else {
            return null;
        }
    }

    public List getPages() {
        return pages;
    }

    /**
     * Array order matches pages; each entry is the anchor's markup with line breaks removed by
     * getHtmlElement.
     */
    public String getHtmlElementsAsJson() {
        JsonArray jsonArray = new JsonArray();
        for (Object object : pages) {
            PageListReference reference = (PageListReference) object;
            jsonArray.add(reference.getHtmlElement());
        }
        return jsonArray.toString();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Compares titles case-insensitively and returns the first match, or null when no title
     * matches.
     */
    public PageListReference getPageForLabel(String label) {
        for (Object object : pages) {
            PageListReference pageListReference = (PageListReference) object;
            if (pageListReference.getTitle().equalsIgnoreCase(label)) {
                return pageListReference;
            }
        }
        return null;
    }
}
