package za.co.lannelor.media;

import android.content.Intent;
import android.os.Bundle;

import za.co.lannelor.Host;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.UserLibraryItem;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.repository.UserLibraryItemRepo;
import za.co.lannelor.services.DownloadService;
import za.co.lannelor.ui.OpenReaderActivity;

/**
 * The state the library screens leave behind, reached through the app's own calls against the API
 * stand-in: "reader" signed in (SignInHelper's request, SignInUtil's session), the library synced
 * (AppContentManager), an item downloaded (DownloadService with the intent downloadLibraryItem
 * sends), then opened as the library opens it (OpenReaderActivity with the product id).
 */
final class Shelf {
    final Host host = new Host(null);

    Shelf() {
        host.session("reader", "reader-pass-1");
        Bundle sync = new Bundle();
        sync.putBoolean("SYNC_CATEGORIES", true);
        sync.putBoolean("SYNC_ENTITLEMENTS", true);
        LannelorApplication.getContentManager().doWork(sync);
    }

    Product product(long entityId) {
        return ProductRepo.findOneByEntityId(entityId);
    }

    /** Downloads the item as DownloadService does and waits for its row to reach COMPLETE. */
    UserLibraryItem download(long entityId) {
        long id = product(entityId).getId();
        host.app.startService(new Intent(host.app, DownloadService.class)
                .putExtra("FLAG_ACTION", "download").putExtra("FLAG_PRODUCT_ID", id));
        for (int i = 0; i < 100; i++) {
            host.idle(300);
            UserLibraryItem item = UserLibraryItemRepo.findOneByProductId(id);
            if (item != null && item.getStatus() == UserLibraryItem.STATUS.COMPLETE) {
                // The library sync that a finished download starts runs out before the item opens.
                host.idle(500);
                java.util.concurrent.Future<?> synced = LannelorApplication.getContentManager().executor.submit(() -> { });
                host.await("the library sync", synced::isDone);
                return item;
            }
        }
        throw new AssertionError("download of " + entityId + " did not complete");
    }

    /** Replaces the downloaded file with a zip of the given entries (name, bytes, name, bytes, ...). */
    static void zip(java.io.File file, Object... entries) throws java.io.IOException {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new java.util.zip.ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof String
                        ? ((String) entries[i + 1]).getBytes(java.nio.charset.StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
    }

    /** A silent 8 kHz 16-bit mono WAV file of the given length. */
    static byte[] wav(int ms) {
        int data = 8 * ms * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    /** A silent MPEG-1 Layer III file (128 kbit/s, 44.1 kHz, mono) of the given length. */
    static byte[] mp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] mp3 = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4}, 0, mp3, i * 417, 4);
        }
        return mp3;
    }

    /** Opens the item as a tap in the library does; returns the screen the app reaches. */
    android.app.Activity open(long entityId) {
        return host.start(new Intent(host.app, OpenReaderActivity.class).putExtra("id", product(entityId).getId()));
    }
}
