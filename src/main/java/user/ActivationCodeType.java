package user;

import com.lionsgate.norvefen.R;

/**
 * The data of the activation-code request types (1..5, as ActivationCodeRequest.ActivationCodeKey
 * sets them). The left-out app/cast/DispatchRunnable and messenger/ActionRunnable also name it as
 * the marker type of a synthetic constructor.
 */
public final class ActivationCodeType {
    private ActivationCodeType() {
    }

    /** URL resource of an activation code request type; every type uses the activation endpoint. */
    public static int urlResource(int type) {
        return R.string.urlActivationCode;
    }
}
