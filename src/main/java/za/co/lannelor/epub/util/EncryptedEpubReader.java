/*
 * Reads an EPUB whose listed entries are encrypted: the encrypted paths come from
 * META-INF/encryption.xml, then every zip entry is loaded with the shared cipher and the Book is
 * built from those resources.
 */
package za.co.lannelor.epub.util;

import java.util.List;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;

public class EncryptedEpubReader extends EpubReader {

    public Cipher cipher;

    public EncryptedEpubReader(Cipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public Book readEpubLazy(ZipFile zipFile, String defaultHtmlEncoding, List<MediaType> lazyLoadedMediaTypes) {
        // If encryption.xml cannot be read this list is empty, so every lazy resource is created
        // without the cipher.
        List<String> encryptedFiles = new EncryptionParser("META-INF/encryption.xml", "encrypted-data")
                .readEncryptionList(zipFile);
        return readEpub(new EncryptedResourcesLoader(cipher, encryptedFiles)
                .loadResources(zipFile, defaultHtmlEncoding, lazyLoadedMediaTypes));
    }

}
