/** Stand-in for epublib's ResourceUtil as the tree uses it (epublib is not served here): resources from zip entries, and resources parsed as XML. */
package nl.siegmann.epublib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.siegmann.epublib.domain.Resource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import timber.log.Timber;

public class ResourceUtil {

    public static Resource createResource(ZipEntry zipEntry, InputStream inputStream) throws IOException {
        return new Resource(IOUtil.toByteArray(inputStream, (int) zipEntry.getSize()), zipEntry.getName());
    }

    /**
     * Parses the resource namespace-aware. External DTDs are never fetched. Returns null (and logs)
     * when the resource can't be read or isn't well-formed XML.
     */
    public static Document getAsDocument(Resource resource) {
        try (InputStream in = resource.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(new InputSource(in));
        } catch (Exception e) {
            Timber.w(e, "Could not parse %s", resource.getHref());
            return null;
        }
    }
}
