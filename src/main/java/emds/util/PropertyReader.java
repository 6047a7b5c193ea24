package emds.util;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.Properties;

/**
 * Reads the {@code <property name="..." value="..."/>} children of a configuration element.
 */
public final class PropertyReader {

    private PropertyReader() {
    }

    public static void readProperties(ConfigurationElement element, Properties properties) {
        for (ConfigurationElement property : element.getChildElements("property")) {
            properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
        }
    }
}
