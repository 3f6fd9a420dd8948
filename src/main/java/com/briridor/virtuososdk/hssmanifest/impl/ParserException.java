/*
 * Signals a parse failure as an IOException, optionally wrapping a cause whose message it copies.
 */
package com.briridor.virtuososdk.hssmanifest.impl;

import java.io.IOException;

public class ParserException extends IOException {
	public ParserException() {
		
	}
	
	public ParserException(Throwable aCause) {
		super(aCause.getMessage());
		initCause(aCause);
	}
}
