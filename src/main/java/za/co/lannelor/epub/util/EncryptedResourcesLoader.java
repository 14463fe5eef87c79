/*
 * Turns every file entry of an EPUB zip into an epublib Resource, choosing per entry between a
 * lazy resource, read later from the zip, and one read now. Lazy resources whose path is in
 * encryptedFiles receive the cipher and the rest receive null, so the listed paths must equal zip
 * entry names exactly, the form EncryptionParser produces.
 */
package za.co.lannelor.epub.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import lombok.SneakyThrows;
import nl.siegmann.epublib.domain.LazyResource;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.CollectionUtil;
import nl.siegmann.epublib.util.ResourceUtil;

public class EncryptedResourcesLoader {

    public List<String> encryptedFiles;
    public Cipher cipher;

    public EncryptedResourcesLoader(Cipher cipher, List<String> encryptedFiles) {
        this.encryptedFiles = encryptedFiles;
        this.cipher = cipher;
    }

    @SneakyThrows
    public Resources loadResources(ZipFile zipFile, String defaultHtmlEncoding, List<MediaType> lazyLoadedTypes) {
        Resources result = new Resources();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            // Directory entries carry no content, so only file entries become resources.
            if (zipEntry == null || zipEntry.isDirectory()) {
                continue;
            }
            String href = zipEntry.getName();
            Resource resource;
            if (shouldLoadLazy(href, lazyLoadedTypes)) {
                // indexOf is an exact string search, so "OEBPS/ch1.xhtml" matches but
                // "/OEBPS/ch1.xhtml" does not.
                if (encryptedFiles.indexOf(href) > -1) {
                    resource = new LazyResource(zipFile, zipEntry, href, cipher);
                } else {
                    resource = new LazyResource(zipFile, zipEntry, href, null);
                }
            } else {
                resource = ResourceUtil.createResource(zipEntry, zipFile.getInputStream(zipEntry));
            }
            // Only XHTML resources are given defaultHtmlEncoding as their input encoding; other
            // types keep theirs.
            if (resource.getMediaType() == MediatypeService.XHTML) {
                resource.setInputEncoding(defaultHtmlEncoding);
            }
            result.add(resource);
        }

        return result;
    }

    /**
     * The media type is taken from the href's extension, and a null or empty lazy list makes
     * nothing lazy; for example, with only JPG listed, "img/a.jpg" loads lazily and "ch1.xhtml"
     * eagerly.
     */
    public final boolean shouldLoadLazy(String href, Collection<MediaType> lazyLoadedTypes) {
        if (CollectionUtil.isEmpty(lazyLoadedTypes)) {
            return false;
        }
        MediaType mediaType = MediatypeService.determineMediaType(href);
        return lazyLoadedTypes.contains(mediaType);
    }

}
