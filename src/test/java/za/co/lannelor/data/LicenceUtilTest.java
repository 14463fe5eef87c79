package za.co.lannelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.repository.LicenceKeyRepo;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.util.LicenceUtil;

/**
 * LicenceUtil when the licence server refuses: opening the encrypted book gets a key object that
 * carries the refusal and no key; a downloaded encrypted file is marked encrypted with no key
 * stored. No key is made.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceUtilTest {

    @Test
    public void aRefusedRequestStoresNoKeyAndReportsTheRefusal() throws Exception {
        Host host = Host.signIn("reader", "reader-pass-1");
        LannelorApplication app = LannelorApplication.one();
        Product sealed = ProductRepo.findOneByEntityId(1010);

        // As OpenBook asks before opening an encrypted EPUB.
        LicenceKey key = LicenceUtil.retrieveLicenceKey(app, LannelorApplication.getAuthCredentials(), sealed);
        assertTrue(key.hasErrors());
        assertEquals(app.getString(R.string.drm_server_error_forbidden), key.getError());
        assertNull(key.getLicenceKey());
        assertNull(LicenceKeyRepo.findOneByUserIdAndEntityId(101, 1010));
        assertEquals("FORBIDDEN", lastOutcome(1010));

        // As DownloadService asks after downloading it: an EPUB with an encryption list.
        File file = new File(host.app.getFilesDir(), "sealed.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/encryption.xml"));
            zip.write("<encryption/>".getBytes("UTF-8"));
        }
        UserLibraryItem item = new UserLibraryItem();
        item.setEntityId(1010);
        item.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
        item.setFilePath(file);
        LicenceUtil.handleLibraryItemDrm(app, item);
        assertTrue(item.isEncrypted());
        assertNull(LicenceKeyRepo.findOneByUserIdAndEntityId(101, 1010));
    }

    private static String lastOutcome(long entityId) {
        String outcome = null;
        for (JsonElement e : Host.apiState().getAsJsonArray("licenceRequests")) {
            JsonObject request = e.getAsJsonObject();
            if (String.valueOf(entityId).equals(request.get("entityId").getAsString()) && request.get("userId").getAsInt() == 101) {
                outcome = request.get("outcome").getAsString();
            }
        }
        return outcome;
    }
}
