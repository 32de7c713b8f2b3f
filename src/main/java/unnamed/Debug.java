/*
 * Global debug switches and a running actor count, with assert and trace messages printed to
 * standard output when the matching switch allows it.
 */
package unnamed;

public final class Debug {
    public static boolean traceEnabled = true;
    public static boolean logEnabled = false;
    public static boolean skipIntro = false;
    public static boolean infiniteLife = false;
    public static boolean debugDraw = false;
    public static int activeActorCount = 0;

    /**
     * Prints only when the condition fails and a message is given, so a failed check with a null
     * message stays silent.
     */
    public static void assertTrue(boolean condition, String message) {
        try {
            if (!condition && message != null) {
                System.out.print(" !!! ASSERT: ");
                System.out.println(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trace(String message) {
        if (traceEnabled) {
            System.out.print("Trace > ");
            System.out.println(message);
        }
    }

    public static void countActor() {
        // Only increments; nothing here ever decrements the count.
        ++activeActorCount;
        if (traceEnabled) {
            trace(new StringBuffer().append("++ _active_actors_count").append(activeActorCount).toString());
        }

    }

}
