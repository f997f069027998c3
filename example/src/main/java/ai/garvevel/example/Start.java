/*
 * Turns command-line flags into "start.*" system properties, checks that either a start and end
 * point or a shield was given, then runs the Drive class through JUnit and exits with its outcome.
 * A flag followed by a word that does not start with "--" takes that word as its value, and
 * otherwise becomes "true". --shield takes two words, and repeated --via values are joined.
 * Failures are printed with their message, plus a stack trace when they are not assertion
 * failures.
 */
package ai.garvevel.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start: runs the example host app under Robolectric (the host here), with the
 * stand-in servers on this machine. Arguments are described in the README; they reach the drive
 * through system properties.
 */
public final class Start {

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String name = args[i];
            if (!name.startsWith("--")) {
                usage("unexpected argument " + name);
            }
            // The ++i consumes the value so the loop skips it; e.g. "--simulate --out x" sets
            // simulate=true and out=x.
            String value = i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true";
            if (name.equals("--shield")) {
                // For "--shield DE A7" the first word came from the line above and the second is
                // taken here, giving "DE A7".
                if (i + 1 >= args.length) {
                    usage("--shield takes COUNTRY REF");
                }
                value = value + " " + args[++i];
            }
            if (name.equals("--via")) {
                String via = System.getProperty("start.via");
                // Repeated flags accumulate: "--via 1,2 --via 3,4" gives start.via "1,2;3,4".
                value = via == null ? value : via + ";" + value;
            }
            // Stripping the two dashes turns --from into the property start.from, which is where
            // the drive reads it.
            System.setProperty("start." + name.substring(2), value);
        }
        if (System.getProperty("start.shield") == null
                && (System.getProperty("start.from") == null || System.getProperty("start.to") == null)) {
            usage("--from and --to are required (or --shield COUNTRY REF)");
        }
        Result result = new JUnitCore().run(Drive.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            // Assertion failures are expected outcomes and print only their message; any other
            // exception also prints its stack trace to show where it broke.
            if (!(failure.getException() instanceof AssertionError)) {
                failure.getException().printStackTrace(System.out);
            }
        }
        // Exit code is 0 on success and 1 on any failure; usage errors exit with 2.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: ./start --from LAT,LNG --to LAT,LNG [--via LAT,LNG]... [--fixes FILE | --simulate]\n"
                + "               [--open session|offline|regions|navigation|preview|debug-navigation|debug-records|debug-settings|\n"
                + "                       csv-replay|developer-options|navigation-style|route-line-style|compose] [--out DIR] [--seconds N]\n"
                + "       ./start --shield COUNTRY REF");
        System.exit(2);
    }
}
