/** Stand-in for epublib's DOMUtil as the tree uses it (epublib is not served here): element look-ups in a parsed document. */
package nl.siegmann.epublib.epub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMUtil {

    /**
     * The first element below parent (in document order) named tagName whose attribute holds
     * attributeValue among its space-separated values, e.g. epub:type="page-list". Null if none.
     */
    public static Element getFirstElementByTagNameAttributeValue(Element parent, String tagName,
                                                                 String attributeName, String attributeValue) {
        for (Element element : getAllChildrenByTagName(parent, tagName)) {
            String value = element.getAttribute(attributeName);
            if (Arrays.asList(value.trim().split("\\s+")).contains(attributeValue)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Every element below parent, at any depth and in document order, whose local name (or name
     * when the document was read without namespaces) is tagName.
     */
    public static List<Element> getAllChildrenByTagName(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
            if (tagName.equals(name)) {
                result.add(element);
            }
        }
        return result;
    }
}
