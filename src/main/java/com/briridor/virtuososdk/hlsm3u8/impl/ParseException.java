/*
 * Reports a parse failure together with the line number and text of the input line where it
 * happened, both kept as public final fields.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

public class ParseException extends Exception
{

	public ParseException(String aLineText, int aLineNumber, Throwable aThrowable) {
		super(aThrowable);
		lineText = aLineText;
		lineNumber = aLineNumber;
	}
	@Override
	public String getMessage()
	{
		// Prefixes the base message with the location; with the Throwable constructor the base
		// message is the cause's toString.
		return "Error at line " + lineNumber +": "+lineText+"\n"+super.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public ParseException(String aLineText, int aLineNumber, String aMsg) {
		super(aMsg);
		lineText = aLineText;
		lineNumber = aLineNumber;
	}
	
	public final int lineNumber;
	public final String lineText;
	
	public static final long serialVersionUID = 3563213770414066457L;
}
