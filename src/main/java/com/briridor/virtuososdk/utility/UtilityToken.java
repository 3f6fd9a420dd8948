/*
 * Empty final subclass of CommonUtil.TypeHolder, using the raw type.
 */
package com.briridor.virtuososdk.utility;

@SuppressWarnings("WeakerAccess")
public final class UtilityToken extends CommonUtil.TypeHolder {}
