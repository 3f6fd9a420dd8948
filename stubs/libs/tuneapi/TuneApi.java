// Stand-in for the TUNE marketing SDK (com.tune, repackaged here as tuneapi), which is not served: type only.
package tuneapi;

public class TuneApi {
}
