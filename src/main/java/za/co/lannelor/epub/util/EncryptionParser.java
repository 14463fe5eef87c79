/*
 * Collects the zip paths of encrypted entries from an XML file inside an EPUB: the configured
 * entry is parsed to a DOM and the text of each element with the configured tag name becomes one
 * path. Any failure is logged and swallowed, so callers always get a list, which may be empty or
 * partial.
 */
package za.co.lannelor.epub.util;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class EncryptionParser {

    public static final String TAG = "EncryptionParser";

    public String encryptionFile;
    public String tagName;

    public EncryptionParser(String encryptionFile, String tagName) {
        this.encryptionFile = encryptionFile;
        this.tagName = tagName;
    }

    public List<String> readEncryptionList(ZipFile zipFile) {
        List<String> encryptionList = new ArrayList<>();
        try {
            ZipEntry zipEntry = zipFile.getEntry(encryptionFile);

            Resource resource = ResourceUtil.createResource(zipEntry, zipFile.getInputStream(zipEntry));

            Document document = ResourceUtil.getAsDocument(resource);
            if (document != null) {
                Element rootElement = document.getDocumentElement();
                NodeList list = rootElement.getElementsByTagName(tagName);
                // getElementsByTagName searches the whole subtree, so matching elements are found
                // at any depth.
                for (int i = 0; i < list.getLength(); i++) {
                    Element entry = (Element) list.item(i);
                    // Only the first child node is read as the path, and a leading slash is
                    // dropped so "/OEBPS/ch1.xhtml" becomes "OEBPS/ch1.xhtml", the form zip entry
                    // names use.
                    String entryPath = entry.getChildNodes().item(0).getNodeValue();
                    if (entryPath.startsWith("/")) {
                        entryPath = entryPath.substring(1);
                    }
                    encryptionList.add(entryPath);
                }
                Timber.tag(TAG).v("%s", document.toString());
            } else {
                // Thrown only to reach the catch below, which logs it like any other failure.
                throw new Exception("Could not load the encryption list as dom document");
            }
        } catch (Exception e) {
            Timber.w(e, "Error reading encryption list");
        }
        return encryptionList;
    }

}
