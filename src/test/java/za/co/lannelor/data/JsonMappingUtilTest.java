/*
 * Hand-written JSON goes through JsonMappingUtil and the results are checked field by field. The
 * strings use single quotes: json() swaps them for double quotes before parsing. response() wraps
 * an object in a successful 200 JsonResponse, the form that toProducts and toResources take.
 * time() parses with the app's ISO format, so expected and actual instants are compared as
 * milliseconds. The first test also stores a product through ProductRepo, and its etag checks
 * depend on that stored row.
 */
package za.co.lannelor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.PagedList;
import za.co.lannelor.domain.Product;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.util.JsonMappingUtil;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LocaleUtil;

/**
 * JsonMappingUtil: library and resource pages from the API become products (paging, rights, loan
 * dates, document type by file, the etag shortcut, items that cannot be read are dropped), and
 * highlights, notes, locations and bookmarks become the bodies the API takes.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonMappingUtilTest {

    /**
     * The template's arguments are, in order: legacy id, type, title, file size, file name and
     * etag. The identifier uses %1$s, which reuses the first argument without moving the ordinary
     * index, so item 31 gets "isbn-31". The drm list gives printing as allowed, a 12.5 percent
     * limit and 30 licence days. Every item says it was returned and carries a return date.
     */
    private static final String ITEM = "{'legacyId':'%s','type':'%s','contentId':null,'identifier':'isbn-%1$s',"
            + "'title':'%s','assetImageUrl':'http://h/c.png','assetFileSize':'%s','assetFileUrl':'http://h/%s',"
            + "'archived':false,'drm':[{'name':'PRINTABLE','value':'true'},{'name':'PRINTABLE_PERCENT','value':12.5},"
            + "{'type':'LICENSE_DAYS','value':30}],'category':'Ebooks','publisher':'P','copyright':null,"
            + "'description':'D','authors':'A','languages':'en','edition':null,'updatedDate':'2024-03-03T09:00:00.000+0000',"
            + "'returned':true,'returnDate':'2024-04-01T00:00:00.000+0000','etag':'%s'}";

    @Test
    public void productsAndResourcesFromAPage() {
        JsonResponse page = response("{'pagination':{'size':999,'totalElements':1500,'number':1},'items':["
                + String.format(ITEM, 31, "user", "Guide", "2048", "guide.pdf", "e1") + ","
                + String.format(ITEM, 32, "library", "Loan", "10", "loan.TXT", "e2") + ","
                + String.format(ITEM, 33, "user", "Site", "10", "page.html", "e3") + ","
                + String.format(ITEM, 34, "user", "Broken", "huge", "broken.epub", "e4") + "]}");
        // Four items go in and three come out: item 34's size "huge" is not a number, and that
        // item is dropped.
        PagedList<Product> products = JsonMappingUtil.toProducts(page);
        assertEquals(2, products.getPage());
        assertEquals(1500, products.getTotal());
        List<Product> items = products.getItems();
        assertEquals(3, items.size());
        Product guide = items.get(0);
        assertEquals(31, guide.getEntityId());
        assertEquals("isbn-31", guide.getName());
        assertEquals("Guide", guide.getLabel());
        // The document type follows the file name's extension: guide.pdf gives PDF, loan.TXT gives
        // TEXT whatever the case, and page.html gives LINK.
        assertEquals(Product.DOCUMENT_TYPE.PDF, guide.getDocumentType());
        assertEquals(2048, (int) guide.getProductDownloadSize());
        assertTrue(guide.isCanPrint());
        assertEquals(12.5, guide.getMaxPrintPercent(), 0);
        assertEquals(30, guide.getLicenseDays());
        // Every item carries a return date, yet the "user" item keeps none; only the "library"
        // loan below keeps its date.
        assertNull(guide.getReturnDate());
        Product loan = items.get(1);
        assertEquals(Product.DOCUMENT_TYPE.TEXT, loan.getDocumentType());
        assertTrue(loan.isReturned());
        assertEquals(time("2024-04-01T00:00:00.000+0000"), loan.getReturnDate().getTime());
        assertEquals(Product.DOCUMENT_TYPE.LINK, items.get(2).getDocumentType());

        // A stored product whose etag has not changed comes back as stored; a new etag re-reads it.
        ProductRepo.saveProduct(guide);
        // Etag e1 matches the stored row, so the stored label "Guide" comes back even though the
        // JSON says "Renamed".
        assertEquals("Guide", JsonMappingUtil.toProduct(json(String.format(ITEM, 31, "user", "Renamed", "2048", "guide.pdf", "e1"))).getLabel());
        // With the new etag e9 the item is read again from the JSON.
        assertEquals("Renamed", JsonMappingUtil.toProduct(json(String.format(ITEM, 31, "user", "Renamed", "2048", "guide.pdf", "e9"))).getLabel());

        // The link resource has a null resourceImageUrl, so imageUrl is used, and its resourceLink
        // becomes the download URL. The file resource prefers resourceImageUrl, and its type comes
        // from the .pdf file URL.
        PagedList<Product> resources = JsonMappingUtil.toResources(response("{'pagination':{'size':999,'totalElements':2,'number':0},'items':["
                + "{'legacyId':'41','type':'resource','resourceType':'link','identifier':'r-41','title':'Help',"
                + "'resourceImageUrl':null,'imageUrl':'http://h/i.png','resourceLink':'http://h/help','archived':false,"
                + "'updatedDate':'2024-03-03T09:00:00.000+0000','description':'D'},"
                + "{'legacyId':'42','type':'resource','resourceType':'file','identifier':'r-42','title':'Guide',"
                + "'resourceImageUrl':'http://h/r.png','imageUrl':'http://h/i.png','assetFileSize':'5',"
                + "'resourceFileUrl':'http://h/guide.pdf','archived':true,'updatedDate':'2024-03-03T09:00:00.000+0000','description':'D'}]}"));
        Product link = resources.getItems().get(0);
        assertEquals(Product.DOCUMENT_TYPE.LINK, link.getDocumentType());
        assertEquals("http://h/help", link.getProductDownloadURL());
        assertEquals("http://h/i.png", link.getProductImageURL());
        // The link has no drm list and still reports that it can be printed.
        assertTrue(link.isCanPrint());
        Product file = resources.getItems().get(1);
        assertEquals(Product.DOCUMENT_TYPE.PDF, file.getDocumentType());
        assertEquals("http://h/r.png", file.getProductImageURL());
        assertTrue(file.isArchived());
    }

    @Test
    public void annotationsBecomeTheBodiesTheApiTakes() {
        // Missing or empty fields get defaults: no preText gives "", a null start gives -1, and an
        // empty cfi becomes null.
        Location location = JsonMappingUtil.toLocation(json("{'id':'loc-1','text':'the river','page':4,'start':null,'cfi':''}"));
        assertEquals("loc-1", location.getGuid());
        assertEquals("", location.getPreText());
        assertEquals(4, location.getPage());
        assertEquals(-1, location.getStart());
        assertNull(location.getCfi());

        Highlight highlight = new Highlight();
        highlight.setGuid("h-1");
        highlight.setAssetId("1003");
        highlight.setColor("#FFFF00");
        highlight.setVersion(3L);
        highlight.setCreatedDate(new Date(time("2024-05-01T10:00:00.000+0000")));
        highlight.setLocation(location);
        Note note = new Note();
        note.setGuid("n-1");
        note.setContent("see map");
        note.setNoteType("link");
        Product product = new Product();
        product.setEntityId(1003);
        product.setName("isbn-1003");
        product.setLabel("Rivers");
        JsonObject body = JsonMappingUtil.toJsonObject(highlight, note, product);
        assertEquals("h-1", body.get("id").getAsString());
        assertEquals(3, body.get("version").getAsLong());
        // Both sides go through time(), so the check is on the instant, not on how the offset is
        // written.
        assertEquals(time("2024-05-01T10:00:00.000+0000"), time(body.get("createdDate").getAsString()));
        // The asset object is built from the product: the entity id as a string and the product's
        // label. The content comes from the location's text.
        assertEquals("1003", body.getAsJsonObject("asset").get("id").getAsString());
        assertEquals("Rivers", body.getAsJsonObject("asset").get("label").getAsString());
        assertEquals("the river", body.get("content").getAsString());
        assertEquals("loc-1", body.getAsJsonObject("location").get("id").getAsString());
        // The location's cfi is null here, and the key is left out of the body.
        assertFalse(body.getAsJsonObject("location").has("cfi"));
        JsonObject noteBody = body.getAsJsonArray("notes").get(0).getAsJsonObject();
        assertEquals("n-1", noteBody.get("id").getAsString());
        // The note type is upper-cased, so "link" becomes "LINK"; a null type is sent as "TEXT".
        assertEquals("LINK", noteBody.get("type").getAsString());
        note.setNoteType(null);
        assertEquals("TEXT", JsonMappingUtil.toJsonObject(note).get("type").getAsString());
        // With no product, the asset object is present but empty.
        assertEquals(0, JsonMappingUtil.toJsonObject(highlight, null, null).getAsJsonObject("asset").size());

        Bookmark bookmark = new Bookmark();
        bookmark.setGuid("b-1");
        bookmark.setLabel("Page 3");
        bookmark.setPage(3);
        // The bookmark's own asset id is not used; the body takes the asset id 1003 from the
        // product.
        bookmark.setAssetId("ignored");
        JsonObject bookmarkBody = JsonMappingUtil.toJsonObject(bookmark, product);
        assertEquals("Page 3", bookmarkBody.get("label").getAsString());
        assertEquals(3, bookmarkBody.get("page").getAsInt());
        assertEquals(1003, bookmarkBody.getAsJsonObject("asset").get("id").getAsLong());
        // With no location set, the body still carries an empty location object; once a location
        // is set, its id is sent.
        assertEquals(0, bookmarkBody.getAsJsonObject("location").size());
        bookmark.setLocation(location);
        assertEquals("loc-1", JsonMappingUtil.toJsonObject(bookmark, product).getAsJsonObject("location").get("id").getAsString());
    }

    private static JsonObject json(String text) {
        // This only works while no test string needs a real single quote inside a value.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static JsonResponse response(String text) {
        JsonResponse response = new JsonResponse();
        response.setJsonObject(json(text));
        response.setSuccess(true);
        response.setResponseCode(200);
        return response;
    }

    private static long time(String iso) {
        try {
            return LocaleUtil.DATETIME_FORMAT_ISO.parse(iso).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
