/*
 * Converts server JSON, read through Gson, into Product and Location domain objects, and turns
 * highlights, notes, locations and bookmarks back into JSON objects. toProducts and toResources
 * read the pagination block and pass each item to toProduct or toResource. Those two start from
 * the Product already stored under the item's legacyId via ProductRepo, or from a new one, and
 * overwrite its fields from the item. toProduct reads its DRM settings through getValueForProperty
 * and its typed wrappers, which search a name/value array. The serializers nest: highlight and
 * bookmark objects embed the output of the Note and Location serializers, and toLocation reads the
 * same keys that toJsonObject(Location) writes.
 */
package za.co.lannelor.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

import za.co.lannelor.domain.Bookmark;
import za.co.lannelor.domain.Highlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.PagedList;
import za.co.lannelor.domain.Product;
import za.co.lannelor.repository.ProductRepo;
import za.co.lannelor.util.helper.StringHelper;

/**
 * Holds only static members and is declared abstract so it is not instantiated directly.
 */
public abstract class JsonMappingUtil {

    /**
     * Builds one page of products from a paged response. The server's page number is zero-based
     * and the PagedList's is one-based, so number 0 becomes page 1. When the response has no JSON
     * object, the result is an empty list with the PagedList's default limit, total and page.
     */
    public static PagedList toProducts(JsonResponse jsonResponse) {
        ArrayList<Product> products = new ArrayList<>();
        PagedList<Product> pagedList = new PagedList<>();
        JsonObject jsonObject = jsonResponse.getJsonObject();

        if (jsonObject != null) {
            JsonObject pagination = jsonObject.get("pagination").getAsJsonObject();
            pagedList.setLimit(pagination.get("size").getAsInt());
            pagedList.setTotal(pagination.get("totalElements").getAsInt());
            pagedList.setPage(pagination.get("number").getAsInt() + 1);

            // Each item is mapped on its own. An item whose mapping throws, for example on a
            // missing key or a non-numeric size, is logged and skipped. The returned list can
            // therefore hold fewer items than the items array, while total still reports the
            // server's count.
            for (JsonElement element : jsonObject.getAsJsonArray("items")) {
                try {
                    Product product = toProduct(element.getAsJsonObject());
                    // Stamps the fetch time in epoch milliseconds, including on a stored product
                    // that toProduct returned unchanged after its etag check.
                    product.setUpdated(new Date().getTime());
                    products.add(product);
                } catch (Exception e) {
                    Timber.w(e, "Error parsing product.");
                }
            }
        }
        pagedList.setItems(products);
        return pagedList;
    }

    /**
     * Maps one asset item onto the Product stored under its legacyId, or onto a new Product when
     * none is stored. Errors such as a missing key or a bad number propagate to the caller; only
     * date parse failures are caught here.
     */
    public static Product toProduct(JsonObject bookObj) {
        // legacyId is sent as a string and parsed to a long; a non-numeric value throws
        // NumberFormatException.
        long id = Long.parseLong(bookObj.get("legacyId").getAsString());
        Product product = ProductRepo.findOneByEntityId(id);

        if (product == null) {
            product = new Product();
        } else {
            // A stored product whose etag matches the item's is returned as is, skipping all
            // mapping below; a new product always goes through the full mapping.
            String eTag = bookObj.get("etag").getAsString();
            if (product.getETag().equals(eTag)) {
                return product;
            }
        }

        String assetType = bookObj.get("type").getAsString();

        //remove the licence if the asset type has changed
        if (!assetType.equalsIgnoreCase(product.getAssetType())) {
            // The comparison ignores case, so a type going from library to LIBRARY keeps the
            // licence; equalsIgnoreCase also returns false when the stored type is null.
            product.removeLicense();
        }
        product.setAssetType(assetType);
        product.setEntityId(id);

        // contentId is copied only when the item's value is not JSON null; otherwise the stored
        // value is kept.
        if (!bookObj.get("contentId").isJsonNull() && bookObj.get("contentId").getAsString() != null) {
            product.setContentId(bookObj.get("contentId").getAsString());
        }

        String identifier = bookObj.get("identifier").getAsString();
        product.setName(identifier);
        product.setLabel(bookObj.get("title").getAsString());

        String productImgUrl = bookObj.get("assetImageUrl").getAsString();
        if (productImgUrl == null) {
            productImgUrl = "";
        }
        // The stored image always takes the server URL, while the displayed product image URL
        // below may keep a local path.
        product.setStoredImage(productImgUrl);
        //only update the product image url if it is not a stored file
        String currentProductImageURL = product.getProductImageURL();
        // A remote URL is replaced on every mapping, but a path starting with /data survives it.
        if (currentProductImageURL == null || !currentProductImageURL.startsWith("/data")) {
            product.setProductImageURL(productImgUrl);
        }

        String assetFileSize = bookObj.get("assetFileSize").getAsString();
        // assetFileSize arrives as a string; Integer.valueOf throws on non-numeric text or values
        // above Integer.MAX_VALUE, which fails the whole item.
        product.setProductDownloadSize(Integer.valueOf(assetFileSize));

        String asseetFileUrl = bookObj.get("assetFileUrl").getAsString();
        product.setProductDownloadURL(asseetFileUrl);

        boolean isArchived = bookObj.get("archived").getAsBoolean();
        product.setArchived(isArchived);

        // DRM defaults (not printable, 0 percent, 0 licence days) apply when the item has no drm
        // array, and also for each property missing from it.
        boolean canPrint = false;
        int licenseDays = 0;
        double printPercent = 0;
        // getAsJsonArray returns null when the drm key is absent.
        JsonArray drm = bookObj.getAsJsonArray("drm");
        if (drm != null) {
            // Example: the drm array
            // [{"name":"PRINTABLE","value":"true"},{"type":"LICENSE_DAYS","value":30}] gives
            // canPrint true, printPercent 0 and licenseDays 30, the second entry matching through
            // its type key.
            canPrint = JsonMappingUtil.getBoolValueForProperty(drm, "PRINTABLE");
            printPercent = JsonMappingUtil.getFloatValueForProperty(drm, "PRINTABLE_PERCENT");
            licenseDays = JsonMappingUtil.getIntValueForProperty(drm, "LICENSE_DAYS");
        }
        product.setCanPrint(canPrint);
        product.setMaxPrintPercent(printPercent);
        product.setLicenseDays(licenseDays);
        product.setCategory(bookObj.get("category").getAsString());
        product.setPublisher(bookObj.get("publisher").getAsString());

        if (!bookObj.get("copyright").isJsonNull()) {
            product.setCopyright(bookObj.get("copyright").getAsString());
        }
        product.setProductDescription(bookObj.get("description").getAsString());
        product.setAuthors(bookObj.get("authors").getAsString());
        product.setLanguage(bookObj.get("languages").getAsString());

        if (!bookObj.get("edition").isJsonNull()) {
            product.setEdition(bookObj.get("edition").getAsString());
        }
        // An empty updatedDate skips parsing; one that fails to parse is logged and the previous
        // lastModified is kept.
        try {
            String lastModifiedString = bookObj.get("updatedDate").getAsString();
            if (!TextUtils.isEmpty(lastModifiedString)) {
                product.setLastModified(LocaleUtil.DATETIME_FORMAT_ISO.parse(lastModifiedString));
            }
        } catch (ParseException e) {
            Timber.w(e, "Failed to parse last-modified date string");
        }

        product.setISBN(bookObj.get("identifier").getAsString());
        // Storing the item's etag lets the next call with the same etag return at the early check
        // above.
        product.setETag(bookObj.get("etag").getAsString());

        // Library items carry a returned flag and a return date, early_access items carry an
        // expiry date, and other types read neither key. A failed date parse is logged and leaves
        // the previous date in place.
        if (assetType.equalsIgnoreCase("library")) {
            product.setReturned(bookObj.get("returned").getAsBoolean());
            String returnString = bookObj.get("returnDate").getAsString();

            Date returnDate = null;
            try {
                returnDate = LocaleUtil.DATETIME_FORMAT_ISO.parse(returnString);
                product.setReturnDate(returnDate);
            } catch (ParseException e) {
                Timber.w(e, "Failed to parse returned date string");
            }
        } else if (assetType.equalsIgnoreCase("early_access")) {
            String expString = bookObj.get("expiryDate").getAsString();
            Date expiryDate = null;
            try {
                expiryDate = LocaleUtil.DATETIME_FORMAT_ISO.parse(expString);
                product.setExpiryDate(expiryDate);
            } catch (ParseException e) {
                Timber.w(e, "Failed to parse expiry date string");
            }
        }
        //derive the document type from the file extension of the download url
        if (product.getDocumentType() != Product.DOCUMENT_TYPE.LINK) {
            // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole
            // URL becomes the extension. Example: .../book.EPUB yields EPUB, which matches epub
            // because matching ignores case.
            String extension = asseetFileUrl.substring(asseetFileUrl.lastIndexOf(".") + 1);
            if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("mkv")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.VIDEO);
            } else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("audio")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.AUDIO);
            } else if (extension.equalsIgnoreCase("txt")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.TEXT);
            } else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.LINK);
            } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("bmp")
                    || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpeg")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.IMAGE);
            } else if (extension.equalsIgnoreCase("pdf")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.PDF);
            } else if (extension.equalsIgnoreCase("epub")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
            } else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("snap")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.SNAP);
            } else {
                // An unknown extension is only logged here, so the product keeps the document type
                // it already had; toResource instead marks it UNSUPPORTED.
                Timber.w("unhandled document type - " + asseetFileUrl);
            }
        }

        return product;
    }

    /**
     * True only when the property is present and its value's string form equals true ignoring
     * case. A JSON true and the string TRUE both count, while a missing property, a missing value
     * key or the text yes gives false.
     */
    public static boolean getBoolValueForProperty(JsonArray properties, String propName) {
        JsonElement prop = JsonMappingUtil.getValueForProperty(properties, propName);
        return prop != null && prop.getAsString().equalsIgnoreCase("true");
    }

    /**
     * Returns 0 when the property is missing. A value of 75.5, sent as a number or a string, gives
     * 75.5; non-numeric text throws NumberFormatException.
     */
    public static double getFloatValueForProperty(JsonArray properties, String propName) {
        JsonElement prop = JsonMappingUtil.getValueForProperty(properties, propName);
        return prop != null ? prop.getAsDouble() : 0;
    }

    /**
     * Returns 0 when the property is missing; a string value such as "30" is parsed to 30.
     */
    public static int getIntValueForProperty(JsonArray properties, String propName) {
        JsonElement prop = JsonMappingUtil.getValueForProperty(properties, propName);
        return prop != null ? prop.getAsInt() : 0;
    }

    /**
     * Scans the array in order and returns the value element of the first entry whose name (or
     * type, when the entry has no name key) equals propName ignoring case. Returns null when
     * nothing matches or the matching entry has no value key. Every entry must be a JSON object,
     * or getAsJsonObject throws.
     */
    public static JsonElement getValueForProperty(JsonArray properties, String propName) {
        for (int i = 0; i < properties.size(); i++) {
            JsonObject item = properties.get(i).getAsJsonObject();
            JsonElement nameElem = item.get("name");
            if (nameElem == null) {
                nameElem = item.get("type");
            }
            if (nameElem != null && nameElem.getAsString().equalsIgnoreCase(propName)) {
                return item.get("value");
            }
        }
        return null;
    }

    /**
     * Same paging and skip-on-error handling as toProducts, but each item goes through toResource.
     */
    public static PagedList toResources(JsonResponse jsonResponse) {
        ArrayList<Product> resources = new ArrayList<>();
        PagedList<Product> pagedList = new PagedList<>();
        JsonObject jsonObject = jsonResponse.getJsonObject();

        if (jsonObject != null) {
            JsonObject pagination = jsonObject.get("pagination").getAsJsonObject();
            pagedList.setLimit(pagination.get("size").getAsInt());
            pagedList.setTotal(pagination.get("totalElements").getAsInt());
            pagedList.setPage(pagination.get("number").getAsInt() + 1);

            for (JsonElement element : jsonObject.getAsJsonArray("items")) {
                try {
                    Product resource = toResource(element.getAsJsonObject());
                    resource.setUpdated(new Date().getTime());
                    resources.add(resource);
                } catch (Exception e) {
                    Timber.w(e, "Error parsing product.");
                }
            }
        }
        pagedList.setItems(resources);
        return pagedList;
    }

    /**
     * Maps a resource item onto the stored Product with the same legacyId, or onto a new one.
     * Unlike toProduct, there is no etag check, so every call remaps all fields, and a change of
     * asset type does not remove the licence.
     */
    public static Product toResource(JsonObject resourceObject) {
        long id = Long.parseLong(resourceObject.get("legacyId").getAsString());
        Product resource = ProductRepo.findOneByEntityId(id);

        if (resource == null) {
            resource = new Product();
        }

        String assetType = resourceObject.get("type").getAsString();
        resource.setAssetType(assetType);
        resource.setEntityId(id);

        String identifier = resourceObject.get("identifier").getAsString();
        resource.setName(identifier);
        resource.setLabel(resourceObject.get("title").getAsString());

        String resourceImgUrl;

        // When resourceImageUrl is JSON null, the item's imageUrl is used instead.
        if (resourceObject.get("resourceImageUrl").isJsonNull()) {
            resourceImgUrl = resourceObject.get("imageUrl").getAsString();
        } else {
            resourceImgUrl = resourceObject.get("resourceImageUrl").getAsString();
        }

        if (resourceImgUrl == null) {
            resourceImgUrl = "";
        }
        resource.setStoredImage(resourceImgUrl);
        //only update the product image url if it is not a stored file
        String currentProductImageURL = resource.getProductImageURL();
        if (currentProductImageURL == null || !currentProductImageURL.startsWith("/data")) {
            resource.setProductImageURL(resourceImgUrl);
        }

        // assetFileSize is optional here: when the key is absent, the stored download size is
        // kept.
        if (resourceObject.get("assetFileSize") != null) {
            String resourceFileSize = resourceObject.get("assetFileSize").getAsString();
            resource.setProductDownloadSize(Integer.valueOf(resourceFileSize));
        }

        // The download URL comes from the first key present among resourceLink, assetUrl and
        // resourceFileUrl; the test is for the key's presence, not its value.
        String resourceFileUrl;

        //get correct url for resource
        if (resourceObject.get("resourceLink") != null) {
            resourceFileUrl = resourceObject.get("resourceLink").getAsString();
        } else if (resourceObject.get("assetUrl") != null) {
            resourceFileUrl = resourceObject.get("assetUrl").getAsString();
        } else {
            resourceFileUrl = resourceObject.get("resourceFileUrl").getAsString();
        }

        // A resource whose resourceType is link is typed LINK and uses resourceLink, which makes
        // the extension check below skip it.
        if (assetType.equalsIgnoreCase("resource")) {
            if (resourceObject.get("resourceType").getAsString().equalsIgnoreCase("link")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.LINK);
                resourceFileUrl = resourceObject.get("resourceLink").getAsString();
            }
        }


        resource.setProductDownloadURL(resourceFileUrl);

        boolean isArchived = resourceObject.get("archived").getAsBoolean();
        resource.setArchived(isArchived);

        resource.setCanPrint(true);//every resource can be printed
        // No DRM array is read for resources; the print limit is fixed at 100 percent.
        resource.setMaxPrintPercent(100.0);

        // As in toProduct, an empty updatedDate is skipped and an unparseable one is logged,
        // keeping the previous value.
        try {
            String lastModifiedString = resourceObject.get("updatedDate").getAsString();
            if (!TextUtils.isEmpty(lastModifiedString)) {
                resource.setLastModified(LocaleUtil.DATETIME_FORMAT_ISO.parse(lastModifiedString));
            }
        } catch (ParseException e) {
            Timber.w(e, "Failed to parse last-modified date string");
        }
        resource.setISBN(resourceObject.get("identifier").getAsString());
        resource.setProductDescription(resourceObject.get("description").getAsString());


        // Uses the same extension table as toProduct, except that the extension audio is not
        // mapped to AUDIO and an unknown extension sets UNSUPPORTED rather than keeping the old
        // type. A resource already typed LINK, from the link branch above or an earlier call,
        // skips this check.
        if (resource.getDocumentType() != Product.DOCUMENT_TYPE.LINK) {
            String extension = resourceFileUrl.substring(resourceFileUrl.lastIndexOf(".") + 1);
            if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("flv") || extension.equalsIgnoreCase("mkv")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.VIDEO);
            } else if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.AUDIO);
            } else if (extension.equalsIgnoreCase("txt")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.TEXT);
            } else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.LINK);
            } else if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("bmp")
                    || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpeg")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.IMAGE);
            } else if (extension.equalsIgnoreCase("pdf")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.PDF);
            } else if (extension.equalsIgnoreCase("epub")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
            } else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("snap")) {
                resource.setDocumentType(Product.DOCUMENT_TYPE.SNAP);
            } else {
                Timber.w("unhandled document type - " + resourceFileUrl);
                resource.setDocumentType(Product.DOCUMENT_TYPE.UNSUPPORTED);
            }
        }

        return resource;
    }

    /**
     * Builds a Location from a JSON object whose members may be absent. Each string member passes
     * through StringHelper.getNullAsEmptyString, and start, end and page pass through
     * StringHelper.getNullAsInt.
     */
    public static Location toLocation(JsonObject jsonObject) {
        Location location = new Location();
        location.setGuid(StringHelper.getNullAsEmptyString(jsonObject.get("id")));
        location.setText(StringHelper.getNullAsEmptyString(jsonObject.get("text")));
        location.setPreText(StringHelper.getNullAsEmptyString(jsonObject.get("preText")));
        location.setPostText(StringHelper.getNullAsEmptyString(jsonObject.get("postText")));
        location.setPosition(StringHelper.getNullAsEmptyString(jsonObject.get("position")));

        location.setStart(StringHelper.getNullAsInt(jsonObject.get("start")));
        location.setEnd(StringHelper.getNullAsInt(jsonObject.get("end")));
        location.setPage(StringHelper.getNullAsInt(jsonObject.get("page")));

        location.setFile(StringHelper.getNullAsEmptyString(jsonObject.get("file")));
        location.setChapter(StringHelper.getNullAsEmptyString(jsonObject.get("chapter")));

        String cfi = StringHelper.getNullAsEmptyString(jsonObject.get("cfi"));
        // cfi is set only when the helper yields a non-empty string, so an empty cfi leaves the
        // Location's own value; toJsonObject(Location) likewise omits a null cfi.
        if (!cfi.equals("")) {
            location.setCfi(cfi);
        }
        return location;
    }

    /**
     * Serializes a highlight with at most one note in its notes array. The asset object stays
     * empty when product is null; its id comes from the highlight's asset id, and only name and
     * label come from the product. content and location are added only when the highlight has a
     * location, with content repeating the location's text.
     */
    public static JsonObject toJsonObject(Highlight highlight, Note note, Product product) {
        JsonArray notes = new JsonArray();

        if (note != null) {
            notes.add(toJsonObject(note));
        }

        JsonObject assetJsonObj = new JsonObject();
        if (product != null) {
            assetJsonObj.addProperty("id", highlight.getAssetId());
            assetJsonObj.addProperty("name", product.getName());
            assetJsonObj.addProperty("label", product.getLabel());
        }

        JsonObject highlightJsonObj = new JsonObject();
        highlightJsonObj.addProperty("id", highlight.getGuid());
        // Dates are written with the same DATETIME_FORMAT_ISO formatter that toProduct and
        // toResource use for parsing.
        highlightJsonObj.addProperty("createdDate", LocaleUtil.DATETIME_FORMAT_ISO.format(highlight.getCreatedDate()));
        highlightJsonObj.addProperty("updatedDate", LocaleUtil.DATETIME_FORMAT_ISO.format(highlight.getUpdatedDate()));
        highlightJsonObj.addProperty("color", highlight.getColor());
        highlightJsonObj.addProperty("version", highlight.getVersion());
        highlightJsonObj.add("asset", assetJsonObj);
        highlightJsonObj.add("notes", notes);

        Location location = highlight.getLocation();
        if (location != null) {
            highlightJsonObj.addProperty("content", location.getText());
            highlightJsonObj.add("location", toJsonObject(location));
        }
        return highlightJsonObj;
    }

    /**
     * Serializes a note. A null note type is sent as TEXT, and any other type is upper-cased with
     * Locale.ROOT so the result does not depend on the device locale, for example highlight
     * becomes HIGHLIGHT.
     */
    public static JsonObject toJsonObject(Note note) {
        JsonObject noteJsonObj = new JsonObject();
        noteJsonObj.addProperty("id", note.getGuid());
        noteJsonObj.addProperty("createdDate", LocaleUtil.DATETIME_FORMAT_ISO.format(note.getCreatedDate()));
        noteJsonObj.addProperty("updatedDate", LocaleUtil.DATETIME_FORMAT_ISO.format(note.getUpdatedDate()));
        noteJsonObj.addProperty("content", note.getContent());
        String noteType = note.getNoteType();
        noteJsonObj.addProperty("type", noteType == null ? "TEXT" : noteType.toUpperCase(Locale.ROOT));
        noteJsonObj.addProperty("version", note.getVersion());
        return noteJsonObj;
    }

    /**
     * Gson's addProperty stores a null string as JSON null, so missing text fields are sent as
     * null; only cfi is left out entirely when it is null.
     */
    public static JsonObject toJsonObject(Location location) {
        JsonObject locationJsonObj = new JsonObject();
        locationJsonObj.addProperty("id", location.getGuid());
        locationJsonObj.addProperty("text", location.getText());
        locationJsonObj.addProperty("preText", location.getPreText());
        locationJsonObj.addProperty("postText", location.getPostText());

        locationJsonObj.addProperty("page", location.getPage());

        locationJsonObj.addProperty("file", location.getFile());
        locationJsonObj.addProperty("start", location.getStart());
        locationJsonObj.addProperty("end", location.getEnd());
        locationJsonObj.addProperty("chapter", location.getChapter());
        locationJsonObj.addProperty("position", location.getPosition());

        String cfi = location.getCfi();
        if (cfi != null) {
            locationJsonObj.addProperty("cfi", cfi);
        }
        return locationJsonObj;
    }

    /**
     * Builds the same object as toJsonObject(Highlight, Note, Product), plus a createdBy object
     * holding the highlight's user name and image URL.
     */
    public static JsonObject toJournalJsonObject(Highlight highlight, Note note, Product product) {
        JsonArray notes = new JsonArray();

        if (note != null) {
            notes.add(toJsonObject(note));
        }
        JsonObject assetJsonObj = new JsonObject();
        if (product != null) {
            assetJsonObj.addProperty("id", highlight.getAssetId());
            assetJsonObj.addProperty("name", product.getName());
            assetJsonObj.addProperty("label", product.getLabel());
        }

        JsonObject highlightJsonObj = new JsonObject();
        highlightJsonObj.addProperty("id", highlight.getGuid());
        highlightJsonObj.addProperty("createdDate", LocaleUtil.DATETIME_FORMAT_ISO.format(highlight.getCreatedDate()));
        highlightJsonObj.addProperty("updatedDate", LocaleUtil.DATETIME_FORMAT_ISO.format(highlight.getUpdatedDate()));
        highlightJsonObj.addProperty("color", highlight.getColor());
        highlightJsonObj.addProperty("version", highlight.getVersion());
        highlightJsonObj.add("asset", assetJsonObj);
        highlightJsonObj.add("notes", notes);


        JsonObject createdByJsonObj = new JsonObject();
        createdByJsonObj.addProperty("imageURL", highlight.getImageUrl());
        createdByJsonObj.addProperty("name", highlight.getUserName());
        highlightJsonObj.add("createdBy", createdByJsonObj);

        Location location = highlight.getLocation();
        if (location != null) {
            highlightJsonObj.addProperty("content", location.getText());
            highlightJsonObj.add("location", toJsonObject(location));
        }
        return highlightJsonObj;
    }

    /**
     * Serializes a bookmark. Unlike highlights, the asset id comes from the product's entity id,
     * and the location key is always present, holding an empty object when the bookmark has no
     * location. Page, file and chapter are also written from the bookmark itself, alongside the
     * nested location.
     */
    public static JsonObject toJsonObject(Bookmark bookmark, Product product) {

        Location location = bookmark.getLocation();

        JsonObject assetJsonObj = new JsonObject();
        if (product != null) {
            assetJsonObj.addProperty("id", product.getEntityId());
            assetJsonObj.addProperty("name", product.getName());
            assetJsonObj.addProperty("label", product.getLabel());
        }

        JsonObject locationJsonObj = new JsonObject();
        if (location != null) {
            locationJsonObj = toJsonObject(location);
        }

        JsonObject bookmarkJsonObj = new JsonObject();
        bookmarkJsonObj.addProperty("id", bookmark.getGuid());
        bookmarkJsonObj.addProperty("label", bookmark.getLabel());
        bookmarkJsonObj.addProperty("version", bookmark.getVersion());
        bookmarkJsonObj.addProperty("page", bookmark.getPage());
        bookmarkJsonObj.addProperty("file", bookmark.getFile());
        bookmarkJsonObj.addProperty("chapter", bookmark.getChapter());
        bookmarkJsonObj.add("location", locationJsonObj);
        bookmarkJsonObj.add("asset", assetJsonObj);

        return bookmarkJsonObj;
    }


}
