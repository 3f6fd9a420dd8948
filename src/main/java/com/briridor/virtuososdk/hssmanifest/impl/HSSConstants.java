/*
 * Holds a fixed set of seven four-letter type codes; KNOWN_TYPES is read-only, so add or remove on
 * it throws UnsupportedOperationException.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class HSSConstants {	
	public static final Set<String> KNOWN_TYPES = Collections
			.unmodifiableSet(new HashSet<String>() {
				{
					add("SCMD"); //$NON-NLS-1$
					add("CHAP"); //$NON-NLS-1$
					add("SUBT"); //$NON-NLS-1$
					add("CAPT"); //$NON-NLS-1$
					add("DESC"); //$NON-NLS-1$
					add("CTRL"); //$NON-NLS-1$
					add("DATA"); //$NON-NLS-1$
				}
			});
}
