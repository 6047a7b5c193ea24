package emds.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server's texts, read from the bundle emds/util/messages by key.
 */
public final class LocalizedStringRepository {

    private static final String BUNDLE = "emds.util.messages";

    private LocalizedStringRepository() {
    }

    /**
     * @return the text of the key, or the key itself when the bundle has none
     */
    public static String get(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @return the text of the key with each argument in its {n} place
     */
    public static String get(String key, Object[] arguments) {
        String text = get(key);
        for (int i = 0; i < arguments.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(arguments[i]));
        }
        return text;
    }
}
