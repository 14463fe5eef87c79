/*
 * Decides whether a library item's downloaded file is encrypted, based on its document type. SNAP
 * and EPUB archives count as encrypted when they contain the encryption list entry. PDFs count as
 * encrypted when the PDF library cannot open them with an empty password. Every other type is
 * reported as unencrypted. A missing file or any error also reports unencrypted, so callers always
 * get a plain boolean.
 */
package za.co.lannelor.util;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import com.soldebex.pdf.PDFDoc;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import timber.log.Timber;

import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;

public abstract class EncryptionUtils {

    public static @AnyThread boolean determineEncryption(final @NonNull UserLibraryItem library, final @NonNull Product.DOCUMENT_TYPE documentType) {
        boolean encrypted = false;

        try {
            if (!library.getFile().exists()) {
                return false;
            }

            ZipFile zipFile;
            ZipEntry zipEntry;

            switch (documentType) {
                case SNAP:
                case EPUB:
                    zipFile = new ZipFile(library.getFile());
                    // File.separator is "/" on Android, which matches how zip entry names are
                    // written.
                    zipEntry = zipFile.getEntry(getEncryptionListFilename());

                    encrypted = zipEntry != null;

                    zipFile.close();
                    break;
                case PDF:
                    // isPasswordProtected can throw; the catch below turns that into an
                    // unencrypted result.
                    encrypted = isPasswordProtected(library.getFile());
                    break;
                case APP:
                case VIDEO:
                case AUDIO:
                default:
                    encrypted = false;
                    break;

            }
        } catch (Exception e) {
            Timber.w(e, "Could not determine encryption.");

            encrypted = false;
        }

        return encrypted;
    }

    public static String getEncryptionListFilename() {
        return "META-INF" + File.separator + "encryption.xml";
    }

    public static boolean isPasswordProtected(File file) {
        boolean isProtected = false;
        PDFDoc doc = null;
        boolean locked = false;

        try {
            try {
                doc = new PDFDoc(file.getAbsolutePath());
                // The document is locked before the security checks, and the finally block unlocks
                // it only if the lock was taken, so a failed open or lock never leads to an unlock
                // call.
                doc.lock();
                locked = true;

                if (!doc.initSecurityHandler()) {
                    // If the default security handler does not initialise, the standard handler is
                    // tried with an empty password; the file counts as protected only if that also
                    // fails.
                    isProtected = !doc.initStdSecurityHandler("");
                }
            } finally {
                if (locked) {
                    doc.unlock();
                }
            }
        } catch (Exception e) {
            // Rethrows the original exception unchanged. determineEncryption catches it, but other
            // callers receive it even though no checked exception is declared.
            throw sneakyThrow(e);
        }

        return isProtected;
    }

    // Rethrows checked PDF exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
