/*
 * Folds a long into a running hash as (Long.hashCode(value) + initial) * mult. For example, 5, 0
 * and 31 give 155.
 */
package ai.garvevel.navigation.internal.core;

public abstract class LongHashUtils {
    public static int hashLong(long value, int initial, int mult) {
        int longHash = Long.hashCode(value);
        return (longHash + initial) * mult;
    }
}
