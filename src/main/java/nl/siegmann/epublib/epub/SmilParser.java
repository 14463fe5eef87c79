/*
 * Converts SMIL media-overlay documents into JSON trees. parseSMILModels visits each media item
 * that has a refines id, loads its SMIL resource and the content resource that names it as
 * overlay, and passes both to parseSmilModel. parseSmilModel wraps the tree built by getChildren
 * and createItemFromElement with the version, href, id, duration and spine item id. The two tree
 * methods recurse into each other: createItemFromElement maps body/seq, par, text and audio nodes
 * and returns null for anything else, and getChildren drops those nulls. JSON errors are printed
 * and the partly filled object is still returned.
 */
package nl.siegmann.epublib.epub;

import java.util.List;

import nl.siegmann.epublib.domain.MediaItem;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public abstract class SmilParser {
    /**
     * Produces one JSON model per media item with a non-empty refines, in list order. The same id
     * is used to find the SMIL resource by id and the content resource by its media overlay.
     */
    public static JSONArray parseSMILModels(Resources resources, List<MediaItem> mediaItems) {
        JSONArray result = new JSONArray();
        for (MediaItem mediaItem : mediaItems) {
            String id = mediaItem.getRefines();
            if (!id.isEmpty()) {
                Resource smilResource = resources.getById(id);
                Resource overlayResource = resources.getByMediaOverlay(id);
                JSONObject smilItem = parseSmilModel(smilResource, mediaItems, overlayResource);
                result.put(smilItem);
            }
        }
        return result;
    }

    /**
     * Matches refines exactly and returns the first hit, or null when no media item matches.
     */
    public static MediaItem getMediaItemByRefinesId(String refinesId, List<MediaItem> mediaItems) {
        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem.getRefines().equals(refinesId)) {
                return mediaItem;
            }
        }
        return null;
    }

    /**
     * The JSON key is the part after the last colon, with "type" renamed to "epubtype":
     * "epub:textref" becomes "textref" and "epub:type" becomes "epubtype". An absent or empty
     * attribute writes nothing; required only adds a warning to the log.
     */
    public static void copyProperty(String attributeName, Node node, JSONObject jsonObject, boolean required) {
        try {
            String nameParts[] = attributeName.split(":");
            String key = nameParts[nameParts.length - 1];
            if (key.equals("type")) {
                key = "epubtype";
            }
            String value = "";
            Node attributeNode = node.getAttributes().getNamedItem(attributeName);
            if (attributeNode != null) {
                value = attributeNode.getNodeValue();
            }
            if (!value.isEmpty()) {
                jsonObject.put(key, value);
            } else {
                if (required) {
                    Timber.w("required property " + attributeName + " not found in SMIL node");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject createItemFromElement(Node node) {
        JSONObject result = new JSONObject();
        try {
            String nodeName = node.getNodeName();
            // The root body is emitted as a seq so it is handled like any sequence, but its
            // textref is not required (!isBody).
            final boolean isBody = nodeName.equals("body");
            if (isBody) {
                nodeName = "seq";
            }
            result.put("nodeType", nodeName);

            int caseValue = -1;
            // Node names are compared case-sensitively; any other name leaves caseValue at -1 and
            // reaches the default, which returns null.
            switch (nodeName) {
                case "seq":
                    caseValue = 0;
                    break;
                case "par":
                    caseValue = 1;
                    break;
                case "text":
                    caseValue = 2;
                    break;
                case "audio":
                    caseValue = 3;
                    break;
                default:
                    break;
            }

            switch (caseValue) {
                case 0: // seq
                    copyProperty("epub:textref", node, result, !isBody);
                    copyProperty("id", node, result, false);
                    copyProperty("epub:type", node, result, false);
                    result.put("children", getChildren(node));
                    break;
                case 1: // par
                    copyProperty("id", node, result, false);
                    copyProperty("epub:type", node, result, false);
                    result.put("children", getChildren(node));
                    break;
                case 2: // text
                    copyProperty("src", node, result, false);
                    // If src was absent, getString throws JSONException; the catch prints it and
                    // the object is returned with only nodeType set.
                    String srcParts[] = result.getString("src").split("#");
                    // "ch1.xhtml#par3" gives srcFile "ch1.xhtml" and srcFragmentId "par3". A src
                    // with no '#' sets neither key, and one with two or more '#' gets an empty
                    // srcFragmentId.
                    if (srcParts.length > 1) {
                        result.put("srcFile", srcParts[0]);
                        if (srcParts.length == 2) {
                            result.put("srcFragmentId", srcParts[1]);
                        } else {
                            result.put("srcFragmentId", "");
                        }
                    }
                    copyProperty("id", node, result, false);
                    break;
                case 3: // audio
                    copyProperty("src", node, result, false);
                    copyProperty("id", node, result, false);
                    Node clipBeginNode = node.getAttributes().getNamedItem("clipBegin");
                    // A missing clipBegin is the clip's start: calcDuration(null) gives 0.
                    result.put("clipBegin", MediaItem.calcDuration(clipBeginNode != null ? clipBeginNode.getNodeValue() : null));
                    Node clipEndNode = node.getAttributes().getNamedItem("clipEnd");
                    // Unlike clipBegin, clipEnd is left out entirely when the attribute is
                    // missing.
                    if (clipEndNode != null) {
                        String clipEndAttr = clipEndNode.getNodeValue();
                        result.put("clipEnd", MediaItem.calcDuration(clipEndAttr));
                    }
                    break;
                default:
                    // A null return tells getChildren to skip this node.
                    return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONArray getChildren(Node node) {
        JSONArray result = new JSONArray();
        // getChildNodes also yields text and comment nodes; their names (such as "#text") fall to
        // the default case, so only SMIL elements reach the JSON.
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            JSONObject childJson = createItemFromElement(child);
            if (childJson != null) {
                result.put(childJson);
            }
        }
        return result;
    }

    public static JSONObject parseSmilModel(Resource resource, List<MediaItem> mediaItems, Resource spineItemResource) {
        JSONObject smilModel = new JSONObject();
        try {
            Document doc = ResourceUtil.getAsDocument(resource);
            Element element = doc.getDocumentElement();
            String version = element.getAttribute("version");
            // Duration comes from the media item whose refines equals this SMIL resource's id, and
            // stays 0.0 when there is none.
            MediaItem mediaItem = getMediaItemByRefinesId(resource.getId(), mediaItems);
            double duration = 0.0;
            if (mediaItem != null) {
                duration = mediaItem.getDuration();
            }
            JSONArray children = getChildren(element);
            smilModel.put("smilVersion", version);
            smilModel.put("children", children);
            smilModel.put("href", resource.getHref());
            smilModel.put("id", resource.getId());
            smilModel.put("duration", duration);
            smilModel.put("spineItemId", spineItemResource.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return smilModel;
    }
}
