/*
 * Declares an empty subclass that adds no fields or behaviour.
 */
package signin.internal;

public class ApiClientBase extends com.google.android.gms.common.api.c_2 {

}
