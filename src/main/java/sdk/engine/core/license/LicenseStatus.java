package sdk.engine.core.license;

/**
 * Outcome of a license validation: the result code (-1 none yet, 0 valid, others a failure reason).
 */
public class LicenseStatus {
    public int code = -1;

    public boolean isValid() {
        return code == 0;
    }
}
