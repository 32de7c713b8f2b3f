/*
 * Holds one global debug switch, which starts off.
 */
package unnamed;

public final class Config {
    public static boolean debug = false;
}
