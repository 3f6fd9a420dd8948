package com.alroto.android.starzcommon.error;

import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

/**
 * Volley error carrying the server's original code, an optional replacement code and read-only
 * extra properties.
 */
public class CodedError extends VolleyError
{
  @Override
  public String toString()
  {
    return "CodedError[original:"+originalCode+" ,, resolved:"+resolvedCode+
        " ,, props:"+props+" ,, "+getMessage() + " ,, "+getCause()+"]";
  }

  public final int resolvedCode;
  public final int originalCode;
  public final Map<String, String> props;
  public final static Map<String, String> EMPTY_PROPS = Collections.<String, String>emptyMap();

  public CodedError(VolleyError error, int original, String message, Map<String, String> props)
  {
    // -1 marks "no resolved code", so getResolvedCode falls back to the original.
    this(error, original, -1, message, props);
  }

  /**
   *
   * @param error volley error
   * @param original original error code
   * @param resolved code used instead of the original one when positive
   * @param message error message
   * @param props extra properties
   */
  public CodedError(VolleyError error, int original, int resolved, String message, Map<String, String> props)
  {
    super(message, error);
    this.originalCode = original;
    this.resolvedCode = resolved;
    // Never null: a null map becomes the shared empty map, and a non-null one is wrapped
    // read-only.
    this.props = props!=null?Collections.unmodifiableMap( props):EMPTY_PROPS;
  }

  public int getResolvedCode()
  {
    // The resolved code wins only when positive. For example, original 403 with resolved -1 gives
    // 403; with resolved 5 it gives 5.
    return resolvedCode > 0 ? resolvedCode:originalCode;
  }
}
