package za.co.lannelor.util.helper;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import timber.log.Timber;

public abstract class XMLElementHelper {

    /**
     * Serialises the element and its content as markup without an XML declaration, e.g.
     * {@code <a href="p5.xhtml#page5">5</a>}. Returns "" when it can't be serialised.
     */
    public static String elementToString(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            Timber.w(e, "Could not serialise element %s", element.getNodeName());
            return "";
        }
    }
}
