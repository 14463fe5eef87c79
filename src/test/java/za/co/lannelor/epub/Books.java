package za.co.lannelor.epub;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

import za.co.lannelor.Host;
import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.OpenReaderActivity;
import za.co.lannelor.util.SyncUtil;

/**
 * The way to a book in the EPUB tests: the reader signs in against the API stand-in (the
 * AuthenticateUser call and session the sign-in screen makes), the library syncs, the book is
 * downloaded by DownloadService as the library's download button asks, and it is opened from the
 * library through OpenReaderActivity and OpenBook.
 */
final class Books {
    /** The library id of the product opened last. */
    static long productId;

    private Books() {
    }

    /** Signs in as reader (user 101), downloads the product with this entity id and opens it. */
    static Activity open(Host host, long entityId) {
        host.session("reader", "reader-pass-1");

        SyncUtil.syncEntitlements();
        Product product = null;
        for (int i = 0; i < 150 && product == null; i++) {
            host.idle(100);
            product = ProductRepo.findOneByEntityId(entityId);
        }
        DownloadService.downloadLibraryItem(product.getId(), Robolectric.buildActivity(Activity.class).get());
        UserLibraryItem item = null;
        for (int i = 0; i < 150 && (item == null || item.getStatus() != UserLibraryItem.STATUS.COMPLETE); i++) {
            host.idle(100);
            item = UserLibraryItemRepo.findOneByProductId(product.getId());
        }
        productId = product.getId();
        return host.start(new Intent(host.app, OpenReaderActivity.class).putExtra("id", productId));
    }

    /**
     * Opens the book, lets reader.html load and has Readium show the first page of its first
     * chapter (two pages long); returns the page of the reader's WebView.
     */
    static ReadiumPage read(Host host, long entityId) {
        Activity reader = open(host, entityId);
        ReadiumPage page = ReadiumPage.of(reader.findViewById(R.id.reader_ctrl));
        page.loaded();
        host.idle();
        page.bridge().onReaderInitialized();
        page.bridge().onContentLoaded();
        page.show("chapter1", 0, 0, 2);
        host.idle();
        return page;
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
