package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

/**
 * Creates the objects that the server configuration names.
 */
public final class ClassLoaderHelper {

    private ClassLoaderHelper() {
    }

    /**
     * Creates an instance of the class that the element's "class" attribute names, checks it is of
     * the type, and configures it with the element when it is a {@link ConfigurableObject}.
     */
    public static <T> T loadTypedClassFromConfiguration(ConfigurationElement element, Class<T> type) throws Exception {
        String className = element.getAttribute("class");
        if (className == null) {
            throw new ConfigurationException("element " + element.getName() + " names no class");
        }
        Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
        if (!type.isInstance(instance)) {
            throw new ConfigurationException("class " + className + " is not a " + type.getName());
        }
        if (instance instanceof ConfigurableObject) {
            ((ConfigurableObject) instance).loadConfiguration(element);
        }
        return type.cast(instance);
    }
}
