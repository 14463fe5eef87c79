/*
 * Stand-in for the vendor's API server (not served here): makes the catalogue's media files at
 * start-up, each a real file of its type that a reader opens: PDF (PDFBox: pages of text, an
 * outline, page labels), EPUB 2 (NCX), EPUB 3 (nav document with a page list), a SNAP zip of HTML
 * pages with an index page, plain text, an MP3, an audiobook zip of WAV chapters, HTML pages and
 * PNG images. Nothing here is committed as a binary.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Writes each catalogue product's media file into root/{id}/, where make chooses a writer from
 * product.kind, throws on an unknown kind, and records the written file on the product. Most
 * writers take headings and text from the seed's "sections" array and turn them into plain text, a
 * PDF, an EPUB zip, a zip of linked HTML pages or a single HTML page. The PNG encoder serves the
 * cover, poster and avatar images alike, and the MP3 builder also supplies the EPUB 3 overlay
 * audio. The cover and avatar methods keep their PNGs under root/covers and root/avatars and write
 * them only when the file is not there yet.
 */
final class MediaFactory {

    private final File root;

    MediaFactory(File root) {
        this.root = root;
    }

    /** Writes the product's file under root/{id}/ and returns it. */
    File make(Store.Product product) throws Exception {
        File dir = new File(root, String.valueOf(product.id));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, product.fileName);
        JsonObject seed = product.seed;
        switch (product.kind) {
            case "pdf":
            case "resource-pdf":
                pdf(file, seed);
                break;
            case "epub2":
                epub(file, product, false, false);
                break;
            case "epub3":
                epub(file, product, true, false);
                break;
            case "epub2-encrypted":
                epub(file, product, false, true);
                break;
            case "snap":
                snap(file, product);
                break;
            case "txt":
                Files.write(file.toPath(), text(seed).getBytes(StandardCharsets.UTF_8));
                break;
            case "mp3":
                Files.write(file.toPath(), mp3(Store.string(seed, "title"), Store.string(seed, "authors"),
                        seed.get("seconds").getAsInt()));
                break;
            case "audiobook":
                audiobook(file, seed);
                break;
            case "link":
            case "resource-link":
                Files.write(file.toPath(), page(Store.string(seed, "title"), sections(seed)).getBytes(StandardCharsets.UTF_8));
                break;
            case "image":
                Files.write(file.toPath(), poster(320, 200, product.id));
                break;
            default:
                throw new IllegalArgumentException("Unknown kind " + product.kind + " for product " + product.id);
        }
        product.file = file;
        return file;
    }

    /** The cover image of a product: root/covers/{id}.png, made on first use. */
    File cover(long productId) throws IOException {
        File file = new File(new File(root, "covers"), productId + ".png");
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), cover(120, 180, productId));
        }
        return file;
    }

    /** The avatar image of a user: root/avatars/{id}.png, made on first use. */
    File avatar(int userId) throws IOException {
        File file = new File(new File(root, "avatars"), userId + ".png");
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), avatar(64, userId));
        }
        return file;
    }

    // Text ----------------------------------------------------------------------------------------

    static final class Section {
        final String heading;
        final String text;

        Section(String heading, String text) {
            this.heading = heading;
            this.text = text;
        }
    }

    static List<Section> sections(JsonObject seed) {
        List<Section> sections = new ArrayList<>();
        JsonArray array = seed.getAsJsonArray("sections");
        if (array != null) {
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                sections.add(new Section(object.get("heading").getAsString(), object.get("text").getAsString()));
            }
        }
        return sections;
    }

    static String text(JsonObject seed) {
        StringBuilder out = new StringBuilder();
        String title = Store.string(seed, "title");
        out.append(title).append('\n').append("=".repeat(title.length())).append("\n\n");
        out.append("by ").append(Store.string(seed, "authors")).append("\n\n");
        for (Section section : sections(seed)) {
            out.append(section.heading).append('\n').append("-".repeat(section.heading.length())).append("\n\n");
            for (String line : wrap(section.text, 72)) {
                out.append(line).append('\n');
            }
            out.append('\n');
        }
        return out.toString();
    }

    static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // PDF -----------------------------------------------------------------------------------------

    /**
     * One page per section, an outline entry per page, and page labels: the first page in lower
     * case roman numerals, the rest in arabic numerals from 1.
     */
    static void pdf(File file, JsonObject seed) throws IOException {
        List<Section> sections = sections(seed);
        try (PDDocument document = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            document.getDocumentCatalog().setDocumentOutline(outline);

            for (Section section : sections) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                float top = page.getMediaBox().getHeight() - 60;
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA_BOLD, 14);
                    content.newLineAtOffset(40, top);
                    content.showText(section.heading);
                    content.setFont(PDType1Font.HELVETICA, 11);
                    content.setLeading(15);
                    content.newLine();
                    content.newLine();
                    for (String line : wrap(section.text, 58)) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(section.heading);
                item.setDestination(page);
                outline.addLast(item);
            }
            outline.openNode();

            PDPageLabels labels = new PDPageLabels(document);
            PDPageLabelRange front = new PDPageLabelRange();
            front.setStyle(PDPageLabelRange.STYLE_ROMAN_LOWER);
            labels.setLabelItem(0, front);
            if (sections.size() > 1) {
                PDPageLabelRange body = new PDPageLabelRange();
                body.setStyle(PDPageLabelRange.STYLE_DECIMAL);
                body.setStart(1);
                labels.setLabelItem(1, body);
            }
            document.getDocumentCatalog().setPageLabels(labels);

            document.getDocumentInformation().setTitle(Store.string(seed, "title"));
            document.getDocumentInformation().setAuthor(Store.string(seed, "authors"));
            document.save(file);
        }
    }

    // EPUB ----------------------------------------------------------------------------------------

    /**
     * An EPUB 2 (NCX) or EPUB 3 (nav document with toc and page-list, plus an NCX for older
     * readers, and a media overlay reading the first chapter aloud). Each chapter starts with a
     * page break. When encrypted, the chapters are AES encrypted with a key that is thrown away,
     * and META-INF/encryption.xml lists them.
     */
    void epub(File file, Store.Product product, boolean epub3, boolean encrypted) throws Exception {
        JsonObject seed = product.seed;
        String title = Store.string(seed, "title");
        String author = Store.string(seed, "authors");
        String identifier = Store.string(seed, "identifier");
        String language = Store.string(seed, "languages");
        List<Section> sections = sections(seed);

        Cipher cipher = null;
        if (encrypted) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        }

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            stored(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "  <rootfiles>\n"
                    + "    <rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n"
                    + "  </rootfiles>\n"
                    + "</container>\n");

            if (encrypted) {
                StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<encryption>\n");
                for (int i = 1; i <= sections.size(); i++) {
                    list.append("  <encrypted-data>/OEBPS/chapter").append(i).append(".xhtml</encrypted-data>\n");
                }
                list.append("</encryption>\n");
                put(zip, "META-INF/encryption.xml", list.toString());
            }

            // Package document.
            StringBuilder opf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            if (epub3) {
                opf.append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"BookId\" xml:lang=\"")
                        .append(xml(language)).append("\">\n")
                        .append("  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n")
                        .append("    <dc:identifier id=\"BookId\">urn:isbn:").append(xml(identifier)).append("</dc:identifier>\n")
                        .append("    <dc:title>").append(xml(title)).append("</dc:title>\n")
                        .append("    <dc:creator>").append(xml(author)).append("</dc:creator>\n")
                        .append("    <dc:language>").append(xml(language)).append("</dc:language>\n")
                        .append("    <dc:publisher>").append(xml(Store.string(seed, "publisher"))).append("</dc:publisher>\n")
                        .append("    <dc:description>").append(xml(Store.string(seed, "description"))).append("</dc:description>\n")
                        .append("    <meta property=\"dcterms:modified\">")
                        .append(Store.string(seed, "updatedDate").substring(0, 19)).append("Z</meta>\n")
                        .append("    <meta name=\"cover\" content=\"cover-image\"/>\n")
                        .append("    <meta property=\"media:duration\" refines=\"#chapter1-overlay\">0:00:04</meta>\n")
                        .append("    <meta property=\"media:duration\">0:00:04</meta>\n")
                        .append("    <meta property=\"media:active-class\">-epub-media-overlay-active</meta>\n")
                        .append("  </metadata>\n  <manifest>\n")
                        .append("    <item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n")
                        .append("    <item id=\"chapter1-overlay\" href=\"chapter1.smil\" media-type=\"application/smil+xml\"/>\n")
                        .append("    <item id=\"chapter1-audio\" href=\"audio/chapter1.mp3\" media-type=\"audio/mpeg\"/>\n")
                        .append("    <item id=\"cover-image\" href=\"cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>\n");
            } else {
                opf.append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"BookId\">\n")
                        .append("  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n")
                        .append("    <dc:title>").append(xml(title)).append("</dc:title>\n")
                        .append("    <dc:creator opf:role=\"aut\">").append(xml(author)).append("</dc:creator>\n")
                        .append("    <dc:language>").append(xml(language)).append("</dc:language>\n")
                        .append("    <dc:identifier id=\"BookId\" opf:scheme=\"ISBN\">").append(xml(identifier)).append("</dc:identifier>\n")
                        .append("    <dc:publisher>").append(xml(Store.string(seed, "publisher"))).append("</dc:publisher>\n")
                        .append("    <dc:date>").append(Store.string(seed, "updatedDate").substring(0, 10)).append("</dc:date>\n")
                        .append("    <dc:description>").append(xml(Store.string(seed, "description"))).append("</dc:description>\n")
                        .append("    <meta name=\"cover\" content=\"cover-image\"/>\n")
                        .append("  </metadata>\n  <manifest>\n")
                        .append("    <item id=\"cover-image\" href=\"cover.png\" media-type=\"image/png\"/>\n");
            }
            opf.append("    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n")
                    .append("    <item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>\n");
            for (int i = 1; i <= sections.size(); i++) {
                opf.append("    <item id=\"chapter").append(i).append("\" href=\"chapter").append(i)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"")
                        .append(epub3 && i == 1 ? " media-overlay=\"chapter1-overlay\"" : "").append("/>\n");
            }
            opf.append("  </manifest>\n  <spine toc=\"ncx\">\n");
            for (int i = 1; i <= sections.size(); i++) {
                opf.append("    <itemref idref=\"chapter").append(i).append("\"/>\n");
            }
            opf.append("  </spine>\n");
            if (!epub3) {
                opf.append("  <guide>\n    <reference type=\"text\" title=\"").append(xml(sections.get(0).heading))
                        .append("\" href=\"chapter1.xhtml\"/>\n  </guide>\n");
            }
            opf.append("</package>\n");
            put(zip, "OEBPS/content.opf", opf.toString());

            // NCX.
            StringBuilder ncx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\" xml:lang=\"")
                    .append(xml(language)).append("\">\n  <head>\n")
                    .append("    <meta name=\"dtb:uid\" content=\"").append(xml(identifier)).append("\"/>\n")
                    .append("    <meta name=\"dtb:depth\" content=\"1\"/>\n")
                    .append("    <meta name=\"dtb:totalPageCount\" content=\"").append(sections.size()).append("\"/>\n")
                    .append("    <meta name=\"dtb:maxPageNumber\" content=\"").append(sections.size()).append("\"/>\n")
                    .append("  </head>\n  <docTitle><text>").append(xml(title)).append("</text></docTitle>\n")
                    .append("  <docAuthor><text>").append(xml(author)).append("</text></docAuthor>\n  <navMap>\n");
            for (int i = 1; i <= sections.size(); i++) {
                ncx.append("    <navPoint id=\"navPoint-").append(i).append("\" playOrder=\"").append(i).append("\">\n")
                        .append("      <navLabel><text>").append(xml(sections.get(i - 1).heading)).append("</text></navLabel>\n")
                        .append("      <content src=\"chapter").append(i).append(".xhtml\"/>\n    </navPoint>\n");
            }
            ncx.append("  </navMap>\n</ncx>\n");
            put(zip, "OEBPS/toc.ncx", ncx.toString());

            if (epub3) {
                StringBuilder nav = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n")
                        .append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"")
                        .append(xml(language)).append("\" lang=\"").append(xml(language)).append("\">\n")
                        .append("<head><meta charset=\"UTF-8\"/><title>").append(xml(title)).append("</title></head>\n<body>\n")
                        .append("  <nav epub:type=\"toc\" id=\"toc\">\n    <h1>Contents</h1>\n    <ol>\n");
                for (int i = 1; i <= sections.size(); i++) {
                    nav.append("      <li><a href=\"chapter").append(i).append(".xhtml\">")
                            .append(xml(sections.get(i - 1).heading)).append("</a></li>\n");
                }
                nav.append("    </ol>\n  </nav>\n  <nav epub:type=\"page-list\" id=\"page-list\" hidden=\"\">\n    <h1>Pages</h1>\n    <ol>\n");
                for (int i = 1; i <= sections.size(); i++) {
                    nav.append("      <li><a href=\"chapter").append(i).append(".xhtml#page").append(i).append("\">")
                            .append(i).append("</a></li>\n");
                }
                nav.append("    </ol>\n  </nav>\n</body>\n</html>\n");
                put(zip, "OEBPS/nav.xhtml", nav.toString());

                // Media overlay: the first chapter's heading and text, two seconds each.
                put(zip, "OEBPS/chapter1.smil", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\">\n"
                        + "  <body>\n    <seq id=\"seq1\" epub:textref=\"chapter1.xhtml\" epub:type=\"chapter\">\n"
                        + "      <par id=\"par1\"><text src=\"chapter1.xhtml#heading1\"/>"
                        + "<audio src=\"audio/chapter1.mp3\" clipBegin=\"0:00:00.000\" clipEnd=\"0:00:02.000\"/></par>\n"
                        + "      <par id=\"par2\"><text src=\"chapter1.xhtml#text1\"/>"
                        + "<audio src=\"audio/chapter1.mp3\" clipBegin=\"0:00:02.000\" clipEnd=\"0:00:04.000\"/></par>\n"
                        + "    </seq>\n  </body>\n</smil>\n");
                zip.putNextEntry(new ZipEntry("OEBPS/audio/chapter1.mp3"));
                zip.write(mp3(sections.get(0).heading, author, 4));
                zip.closeEntry();
            }

            put(zip, "OEBPS/style.css", "body { font-family: serif; margin: 1em; line-height: 1.5; }\n"
                    + "h1 { font-size: 1.4em; }\n");
            zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            zip.write(cover(120, 180, product.id));
            zip.closeEntry();

            for (int i = 1; i <= sections.size(); i++) {
                Section section = sections.get(i - 1);
                StringBuilder chapter = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                if (epub3) {
                    chapter.append("<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"")
                            .append(xml(language)).append("\" lang=\"").append(xml(language)).append("\">\n")
                            .append("<head><meta charset=\"UTF-8\"/><title>").append(xml(section.heading)).append("</title>")
                            .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head>\n<body>\n")
                            .append("<section epub:type=\"chapter\" id=\"chapter").append(i).append("\">\n")
                            .append("<span epub:type=\"pagebreak\" id=\"page").append(i).append("\" title=\"").append(i).append("\"></span>\n")
                            .append("<h1 id=\"heading").append(i).append("\">").append(xml(section.heading)).append("</h1>\n")
                            .append("<p id=\"text").append(i).append("\">").append(xml(section.text)).append("</p>\n</section>\n</body>\n</html>\n");
                } else {
                    chapter.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"").append(xml(language)).append("\">\n")
                            .append("<head><title>").append(xml(section.heading)).append("</title>")
                            .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head>\n<body>\n")
                            .append("<div id=\"chapter").append(i).append("\">\n")
                            .append("<h1>").append(xml(section.heading)).append("</h1>\n")
                            .append("<p>").append(xml(section.text)).append("</p>\n</div>\n</body>\n</html>\n");
                }
                byte[] data = chapter.toString().getBytes(StandardCharsets.UTF_8);
                if (cipher != null) {
                    data = cipher.doFinal(data);
                }
                zip.putNextEntry(new ZipEntry("OEBPS/chapter" + i + ".xhtml"));
                zip.write(data);
                zip.closeEntry();
            }
        }
    }

    // SNAP ----------------------------------------------------------------------------------------

    /** A zip of HTML pages: index.html at the root linking to one page per section. */
    void snap(File file, Store.Product product) throws IOException {
        JsonObject seed = product.seed;
        String title = Store.string(seed, "title");
        List<Section> sections = sections(seed);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            StringBuilder index = new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"/>")
                    .append("<title>").append(xml(title)).append("</title><link rel=\"stylesheet\" href=\"style.css\"/></head>\n<body>\n")
                    .append("<h1>").append(xml(title)).append("</h1>\n<img src=\"images/cover.png\" alt=\"cover\"/>\n<ul>\n");
            for (int i = 1; i <= sections.size(); i++) {
                index.append("<li><a href=\"page").append(i).append(".html\">").append(xml(sections.get(i - 1).heading)).append("</a></li>\n");
            }
            index.append("</ul>\n</body>\n</html>\n");
            put(zip, "index.html", index.toString());
            put(zip, "style.css", "body { font-family: sans-serif; margin: 1em; }\n");
            zip.putNextEntry(new ZipEntry("images/cover.png"));
            zip.write(cover(120, 180, product.id));
            zip.closeEntry();
            for (int i = 1; i <= sections.size(); i++) {
                Section section = sections.get(i - 1);
                String previous = i > 1 ? "<a href=\"page" + (i - 1) + ".html\">Previous</a> " : "";
                String next = i < sections.size() ? " <a href=\"page" + (i + 1) + ".html\">Next</a>" : "";
                put(zip, "page" + i + ".html", "<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"/><title>"
                        + xml(section.heading) + "</title><link rel=\"stylesheet\" href=\"style.css\"/></head>\n<body>\n<h1>"
                        + xml(section.heading) + "</h1>\n<p>" + xml(section.text) + "</p>\n<p>" + previous
                        + "<a href=\"index.html\">Contents</a>" + next + "</p>\n</body>\n</html>\n");
            }
        }
    }

    // HTML ----------------------------------------------------------------------------------------

    static String page(String title, List<Section> sections) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"/>")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>")
                .append("<title>").append(xml(title)).append("</title></head>\n<body>\n<h1>").append(xml(title)).append("</h1>\n");
        for (Section section : sections) {
            page.append("<h2>").append(xml(section.heading)).append("</h2>\n<p>").append(xml(section.text)).append("</p>\n");
        }
        return page.append("</body>\n</html>\n").toString();
    }

    // Audio ---------------------------------------------------------------------------------------

    /**
     * An MPEG-1 Layer III file: an ID3v2.3 tag (title, artist) and silent 32 kbit/s mono frames at
     * 44.1 kHz (104 bytes, 1152 samples each) for the given number of seconds (a minute takes 240 KB).
     */
    static byte[] mp3(String title, String artist, int seconds) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        id3Frame(frames, "TIT2", title);
        id3Frame(frames, "TPE1", artist);
        byte[] tagBody = frames.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0});
        int size = tagBody.length;
        // Tag size is syncsafe: 7 bits per byte.
        out.write(new byte[]{(byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)});
        out.write(tagBody);

        int frameCount = (int) Math.ceil(seconds * 44100.0 / 1152.0);
        byte[] frame = new byte[104];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) 0x10; // 32 kbit/s, 44.1 kHz, no padding
        frame[3] = (byte) 0xC4; // mono, original
        for (int i = 0; i < frameCount; i++) {
            out.write(frame);
        }
        return out.toByteArray();
    }

    private static void id3Frame(ByteArrayOutputStream out, String id, String text) throws IOException {
        byte[] value = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.write(value);
    }

    /** A 16-bit mono PCM WAV file at 8 kHz holding a sine tone that fades in and out. */
    static byte[] wav(int hz, int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        int dataSize = samples * 2;
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        int fade = rate / 10;
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            buffer.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * envelope));
        }
        return buffer.array();
    }

    /** A zip of chapter audio files; the app takes the entries in name order as chapters. */
    static void audiobook(File file, JsonObject seed) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (JsonElement element : seed.getAsJsonArray("chapters")) {
                JsonObject chapter = element.getAsJsonObject();
                zip.putNextEntry(new ZipEntry(chapter.get("file").getAsString()));
                zip.write(wav(chapter.get("hz").getAsInt(), chapter.get("seconds").getAsInt()));
                zip.closeEntry();
            }
        }
    }

    // Images --------------------------------------------------------------------------------------

    static int[] colour(long seed) {
        long mixed = seed * 0x9E3779B97F4A7C15L;
        return new int[]{(int) (60 + ((mixed >>> 8) & 0x7f)), (int) (60 + ((mixed >>> 24) & 0x7f)), (int) (60 + ((mixed >>> 40) & 0x7f))};
    }

    /** A book cover: a coloured board with a light title band and a spine stripe. */
    static byte[] cover(int width, int height, long productId) throws IOException {
        int[] base = colour(productId);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = base[0];
                int g = base[1];
                int b = base[2];
                if (x < 8) {
                    r /= 2;
                    g /= 2;
                    b /= 2;
                } else if (y > height / 4 && y < height / 4 + 36 && x > 16 && x < width - 8) {
                    r = 240;
                    g = 236;
                    b = 220;
                }
                pixels[y * width + x] = (r << 16) | (g << 8) | b;
            }
        }
        return png(width, height, pixels);
    }

    /** A poster: a colour gradient with a grid, like a map. */
    static byte[] poster(int width, int height, long productId) throws IOException {
        int[] base = colour(productId);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean grid = x % 40 == 0 || y % 40 == 0;
                int r = grid ? 255 : (base[0] + x * 100 / width) & 0xff;
                int g = grid ? 255 : (base[1] + y * 100 / height) & 0xff;
                int b = grid ? 255 : base[2];
                pixels[y * width + x] = (r << 16) | (g << 8) | b;
            }
        }
        return png(width, height, pixels);
    }

    /** An avatar: a coloured disc on white. */
    static byte[] avatar(int size, int userId) throws IOException {
        int[] base = colour(userId);
        int[] pixels = new int[size * size];
        double centre = (size - 1) / 2.0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean inside = Math.hypot(x - centre, y - centre) <= size / 2.0 - 1;
                pixels[y * size + x] = inside ? (base[0] << 16) | (base[1] << 8) | base[2] : 0xffffff;
            }
        }
        return png(size, size, pixels);
    }

    /** An 8-bit RGB PNG of the given 0xRRGGBB pixels. */
    static byte[] png(int width, int height, int[] pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                raw.write((pixel >> 16) & 0xff);
                raw.write((pixel >> 8) & 0xff);
                raw.write(pixel & 0xff);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed, new Deflater(Deflater.BEST_COMPRESSION))) {
            raw.writeTo(deflater);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13);
        header.putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // Zip -----------------------------------------------------------------------------------------

    private static void stored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
