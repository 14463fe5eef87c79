/**
 * Stand-in for epublib's EpubReader as the tree uses it (epublib is not served here). Reads
 * META-INF/container.xml, then the package document: manifest (ids, media types, media-overlay),
 * metadata (rendition properties, media:duration per SMIL document, other meta properties),
 * spine, guide cover, the table of contents from the NCX or else the EPUB 3 nav, and the nav's
 * page-list. Resource hrefs end up relative to the package document's folder ("../" for files
 * outside it); resources the manifest doesn't list are left out.
 */
package nl.siegmann.epublib.epub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.LazyResource;
import nl.siegmann.epublib.domain.MediaItem;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.PageList;
import nl.siegmann.epublib.domain.RenditionLayout;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.ResourceUtil;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class EpubReader {

    public static final String CONTAINER_HREF = "META-INF/container.xml";
    public static final String DEFAULT_PACKAGE_HREF = "OEBPS/content.opf";

    /**
     * Every entry of a known media type is loaded lazily.
     */
    public Book readEpubLazy(ZipFile zipFile, String defaultHtmlEncoding) {
        return readEpubLazy(zipFile, defaultHtmlEncoding, Arrays.asList(MediatypeService.mediatypes));
    }

    public Book readEpubLazy(ZipFile zipFile, String defaultHtmlEncoding, List<MediaType> lazyLoadedTypes) {
        return readEpub(loadResources(zipFile, defaultHtmlEncoding, lazyLoadedTypes));
    }

    /**
     * resources holds every zip entry under its full path. Throws IllegalStateException when the
     * package document can't be found or parsed.
     */
    public Book readEpub(Resources resources) {
        String packageHref = getPackageHref(resources);
        Resource packageResource = resources.getByHref(packageHref);
        Document packageDocument = packageResource == null ? null : ResourceUtil.getAsDocument(packageResource);
        if (packageDocument == null) {
            throw new IllegalStateException("Could not read the package document " + packageHref);
        }
        String packageDir = parentDir(packageHref);
        Element root = packageDocument.getDocumentElement();

        Book book = new Book();
        Resource navResource = null;
        Resource ncxResource = null;

        // -- Manifest --
        Resources bookResources = new Resources();
        for (Element item : DOMUtil.getAllChildrenByTagName(root, "item")) {
            String fullPath = resolve(packageDir, item.getAttribute("href"));
            Resource resource = resources.getByHref(fullPath);
            if (resource == null) {
                Timber.w("Manifest item %s not in the book", fullPath);
                continue;
            }
            resource.setId(item.getAttribute("id"));
            String mediaTypeName = item.getAttribute("media-type");
            if (!mediaTypeName.isEmpty()) {
                MediaType mediaType = MediatypeService.getMediaTypeByName(mediaTypeName);
                resource.setMediaType(mediaType != null ? mediaType : new MediaType(mediaTypeName, extension(fullPath)));
            }
            String mediaOverlay = item.getAttribute("media-overlay");
            resource.setMediaOverlay(mediaOverlay.isEmpty() ? null : mediaOverlay);
            resource.setHref(relativize(packageDir, fullPath));
            bookResources.add(resource);

            if (Arrays.asList(item.getAttribute("properties").trim().split("\\s+")).contains("nav")) {
                navResource = resource;
            }
            if (MediatypeService.NCX.equals(resource.getMediaType()) && ncxResource == null) {
                ncxResource = resource;
            }
        }
        book.setResources(bookResources);

        // -- Metadata --
        readMetadata(root, book.getMetadata());

        // -- Spine --
        List<SpineReference> spineReferences = new ArrayList<>();
        Element spineElement = firstElement(root, "spine");
        if (spineElement != null) {
            String tocId = spineElement.getAttribute("toc");
            if (!tocId.isEmpty() && bookResources.getById(tocId) != null) {
                ncxResource = bookResources.getById(tocId);
            }
            for (Element itemref : DOMUtil.getAllChildrenByTagName(spineElement, "itemref")) {
                Resource resource = bookResources.getById(itemref.getAttribute("idref"));
                if (resource == null) {
                    Timber.w("Spine item %s not in the manifest", itemref.getAttribute("idref"));
                    continue;
                }
                spineReferences.add(new SpineReference(resource, !"no".equals(itemref.getAttribute("linear"))));
            }
        }
        book.setSpine(new Spine(spineReferences));

        // -- Guide cover --
        Element guide = firstElement(root, "guide");
        if (guide != null) {
            for (Element reference : DOMUtil.getAllChildrenByTagName(guide, "reference")) {
                if ("cover".equalsIgnoreCase(reference.getAttribute("type"))) {
                    Resource cover = bookResources.getByHref(resolveInBook(packageDir, "", reference.getAttribute("href")));
                    if (cover != null) {
                        book.setCoverPage(cover);
                        break;
                    }
                }
            }
        }

        // -- Table of contents and page-list --
        List<TOCReference> toc = null;
        if (ncxResource != null) {
            toc = readNcx(ncxResource, bookResources, packageDir);
        }
        Document navDocument = navResource == null ? null : ResourceUtil.getAsDocument(navResource);
        if ((toc == null || toc.isEmpty()) && navDocument != null) {
            toc = readNav(navDocument, navResource, bookResources, packageDir);
        }
        book.setTableOfContents(new TableOfContents(toc));
        if (navDocument != null && DOMUtil.getFirstElementByTagNameAttributeValue(navDocument.getDocumentElement(),
                "nav", "epub:type", "page-list") != null) {
            book.setPageList(new PageList(navResource, bookResources));
        }
        return book;
    }

    public final Resources loadResources(ZipFile zipFile, String defaultHtmlEncoding, List<MediaType> lazyLoadedTypes) {
        Resources result = new Resources();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        try {
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry == null || zipEntry.isDirectory()) {
                    continue;
                }
                String href = zipEntry.getName();
                MediaType mediaType = MediatypeService.determineMediaType(href);
                Resource resource;
                if (lazyLoadedTypes != null && mediaType != null && lazyLoadedTypes.contains(mediaType)) {
                    resource = new LazyResource(zipFile, zipEntry, href, null);
                } else {
                    resource = ResourceUtil.createResource(zipEntry, zipFile.getInputStream(zipEntry));
                }
                if (resource.getMediaType() == MediatypeService.XHTML) {
                    resource.setInputEncoding(defaultHtmlEncoding);
                }
                result.add(resource);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not read " + zipFile.getName(), e);
        }
        return result;
    }

    public final String getPackageHref(Resources resources) {
        Resource container = resources.getByHref(CONTAINER_HREF);
        Document document = container == null ? null : ResourceUtil.getAsDocument(container);
        if (document != null) {
            Element rootfile = firstElement(document.getDocumentElement(), "rootfile");
            if (rootfile != null && !rootfile.getAttribute("full-path").isEmpty()) {
                return rootfile.getAttribute("full-path");
            }
        }
        return DEFAULT_PACKAGE_HREF;
    }

    public final void readMetadata(Element root, Metadata metadata) {
        Element metadataElement = firstElement(root, "metadata");
        if (metadataElement == null) {
            return;
        }
        RenditionLayout renditionLayout = metadata.getRenditionLayout();
        for (Element meta : DOMUtil.getAllChildrenByTagName(metadataElement, "meta")) {
            String property = meta.getAttribute("property");
            if (property.isEmpty()) {
                continue;
            }
            String value = meta.getTextContent().trim();
            String refines = meta.getAttribute("refines");
            if (!refines.isEmpty()) {
                // e.g. <meta property="media:duration" refines="#ch1_overlay">0:01:30</meta>
                if (property.equals("media:duration")) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setRefines(refines.startsWith("#") ? refines.substring(1) : refines);
                    mediaItem.setDuration(MediaItem.calcDuration(value));
                    metadata.getMediaItems().add(mediaItem);
                }
                continue;
            }
            switch (property) {
                case "rendition:layout":
                    renditionLayout.setLayout(value);
                    break;
                case "rendition:flow":
                    renditionLayout.setFlow(value);
                    break;
                case "rendition:orientation":
                    renditionLayout.setOrientation(value);
                    break;
                case "rendition:spread":
                    renditionLayout.setSpread(value);
                    break;
                default:
                    break;
            }
            metadata.getOtherProperties().put(new QName(property), value);
        }
    }

    public final List<TOCReference> readNcx(Resource ncxResource, Resources resources, String packageDir) {
        List<TOCReference> result = new ArrayList<>();
        Document document = ResourceUtil.getAsDocument(ncxResource);
        if (document == null) {
            return result;
        }
        Element navMap = firstElement(document.getDocumentElement(), "navMap");
        if (navMap != null) {
            readNavPoints(navMap, result, resources, packageDir, parentDir(ncxResource.getHref()));
        }
        return result;
    }

    public final void readNavPoints(Element parent, List<TOCReference> into, Resources resources,
                                    String packageDir, String ncxDir) {
        for (Element navPoint : childElements(parent, "navPoint")) {
            Element label = firstElement(navPoint, "text");
            Element content = childElements(navPoint, "content").isEmpty() ? null : childElements(navPoint, "content").get(0);
            String src = content == null ? "" : content.getAttribute("src");
            TOCReference reference = createReference(label == null ? "" : label.getTextContent(), src, resources, packageDir, ncxDir);
            readNavPoints(navPoint, reference.getChildren(), resources, packageDir, ncxDir);
            into.add(reference);
        }
    }

    public final List<TOCReference> readNav(Document navDocument, Resource navResource, Resources resources, String packageDir) {
        List<TOCReference> result = new ArrayList<>();
        Element tocNav = DOMUtil.getFirstElementByTagNameAttributeValue(navDocument.getDocumentElement(), "nav", "epub:type", "toc");
        if (tocNav != null) {
            List<Element> lists = childElements(tocNav, "ol");
            if (!lists.isEmpty()) {
                readNavList(lists.get(0), result, resources, packageDir, parentDir(navResource.getHref()));
            }
        }
        return result;
    }

    public final void readNavList(Element ol, List<TOCReference> into, Resources resources, String packageDir, String navDir) {
        for (Element li : childElements(ol, "li")) {
            List<Element> anchors = childElements(li, "a");
            Element label = anchors.isEmpty() ? (childElements(li, "span").isEmpty() ? null : childElements(li, "span").get(0)) : anchors.get(0);
            String href = anchors.isEmpty() ? "" : anchors.get(0).getAttribute("href");
            TOCReference reference = createReference(label == null ? "" : label.getTextContent(), href, resources, packageDir, navDir);
            for (Element nested : childElements(li, "ol")) {
                readNavList(nested, reference.getChildren(), resources, packageDir, navDir);
            }
            into.add(reference);
        }
    }

    public final TOCReference createReference(String title, String src, Resources resources, String packageDir, String documentDir) {
        String fragmentId = "";
        int hash = src.indexOf('#');
        if (hash >= 0) {
            fragmentId = src.substring(hash + 1);
            src = src.substring(0, hash);
        }
        Resource resource = src.isEmpty() ? null : resources.getByHref(resolveInBook(packageDir, documentDir, src));
        return new TOCReference(title.replaceAll("\\s+", " ").trim(), resource, fragmentId);
    }

    /**
     * href (percent-encoded, relative to documentDir, which is relative to the package folder)
     * as a book href.
     */
    public static String resolveInBook(String packageDir, String documentDir, String href) {
        int hash = href.indexOf('#');
        if (hash >= 0) {
            href = href.substring(0, hash);
        }
        return relativize(packageDir, resolve(packageDir + documentDir, href));
    }

    /**
     * The zip path of a percent-encoded href relative to dir, with "." and ".." collapsed.
     */
    public static String resolve(String dir, String href) {
        String decoded;
        try {
            decoded = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            decoded = href;
        }
        String path = decoded.startsWith("/") ? decoded.substring(1) : dir + decoded;
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty() && !parts.peekLast().equals("..")) {
                    parts.removeLast();
                } else {
                    parts.addLast(part);
                }
            } else {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }

    /**
     * path (a zip path) relative to the folder dir ("" or ending in '/').
     */
    public static String relativize(String dir, String path) {
        if (path.startsWith(dir)) {
            return path.substring(dir.length());
        }
        List<String> dirParts = new ArrayList<>(Arrays.asList(dir.split("/")));
        dirParts.removeIf(String::isEmpty);
        List<String> pathParts = new ArrayList<>(Arrays.asList(path.split("/")));
        int common = 0;
        while (common < dirParts.size() && common < pathParts.size() - 1
                && dirParts.get(common).equals(pathParts.get(common))) {
            common++;
        }
        StringBuilder result = new StringBuilder();
        for (int i = common; i < dirParts.size(); i++) {
            result.append("../");
        }
        result.append(String.join("/", pathParts.subList(common, pathParts.size())));
        return result.toString();
    }

    public static String parentDir(String href) {
        int slash = href.lastIndexOf('/');
        return slash < 0 ? "" : href.substring(0, slash + 1);
    }

    public static String extension(String href) {
        int dot = href.lastIndexOf('.');
        return dot < 0 ? "" : href.substring(dot);
    }

    public static Element firstElement(Element parent, String tagName) {
        List<Element> elements = DOMUtil.getAllChildrenByTagName(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    public static List<Element> childElements(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
                if (tagName.equals(name)) {
                    result.add((Element) child);
                }
            }
        }
        return result;
    }
}
