package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.ConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of the server's XML configuration.
 */
public class ConfigurationElement {

    private final Element element;

    public ConfigurationElement(Element element) {
        this.element = element;
    }

    /**
     * Reads a configuration file and returns its root element.
     */
    public static ConfigurationElement read(File file) throws ConfigurationException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return new ConfigurationElement(factory.newDocumentBuilder().parse(file).getDocumentElement());
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    public String getName() {
        return element.getTagName();
    }

    /**
     * @return the attribute's value, or null when the element has no such attribute
     */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * @return the first child element of that name, or null when there is none
     */
    public ConfigurationElement getChild(String name) {
        List<ConfigurationElement> children = getChildElements(name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * @return the child elements of that name, in document order
     */
    public List<ConfigurationElement> getChildElements(String name) {
        List<ConfigurationElement> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                children.add(new ConfigurationElement((Element) node));
            }
        }
        return children;
    }
}
