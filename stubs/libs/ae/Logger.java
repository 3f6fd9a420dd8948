// Stand-in for the Tealium library's internal logger (com.tealium:library, not served), under the name the app's code uses.
package ae;

/** Messages below level are not logged. */
public class Logger {
    public int level = Integer.MAX_VALUE;
}
