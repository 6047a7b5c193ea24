package emds.util.hibernate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;

/**
 * Turns objects loaded by Hibernate into plain ones that no longer need their session.
 */
public final class HibernateObjectAdjustMent {

    private HibernateObjectAdjustMent() {
    }

    /**
     * Returns a plain copy of a loaded object or list: proxies are replaced by the objects they
     * stand for, and Hibernate's collections by plain lists, sets and maps of plain copies. The
     * loaded objects themselves stay as they are in their session.
     */
    public static Object removeHibernateDependencies(Object object) throws ReflectiveOperationException {
        if (object == null) {
            return null;
        }
        if (object instanceof HibernateProxy) {
            return removeHibernateDependencies(Hibernate.unproxy(object));
        }
        if (object instanceof List || object instanceof Set) {
            Collection<Object> copy = (object instanceof List) ? new ArrayList<>() : new LinkedHashSet<>();
            for (Object element : (Collection<?>) object) {
                copy.add(removeHibernateDependencies(element));
            }
            return copy;
        }
        if (object instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                copy.put(removeHibernateDependencies(entry.getKey()), removeHibernateDependencies(entry.getValue()));
            }
            return copy;
        }
        if (object.getClass().getName().startsWith("java.") || object.getClass().isEnum()) {
            return object;
        }
        return copyFields(object);
    }

    private static Object copyFields(Object object) throws ReflectiveOperationException {
        Object copy = object.getClass().getDeclaredConstructor().newInstance();
        for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(object);
                if (value instanceof HibernateProxy || value instanceof PersistentCollection) {
                    value = removeHibernateDependencies(value);
                }
                field.set(copy, value);
            }
        }
        return copy;
    }
}
