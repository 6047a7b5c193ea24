package emds.util;

/**
 * Helpers for enums.
 */
public final class Enums {

    private Enums() {
    }

    /**
     * @return the constant of that ordinal, or null when the ordinal is out of range
     */
    public static <E extends Enum<E>> E fromOrdinal(int ordinal, Class<E> type) {
        E[] constants = type.getEnumConstants();
        return (ordinal >= 0 && ordinal < constants.length) ? constants[ordinal] : null;
    }
}
