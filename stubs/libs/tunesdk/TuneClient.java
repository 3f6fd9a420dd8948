// Stand-in for the TUNE marketing SDK (com.tune, repackaged here as tunesdk), which is not served.
package tunesdk;

public interface TuneClient {
}
