package com.briridor.virtuososdk.ads.vast.parser;

/**
 * Exception object to hold VAST specific parse errors
 *
 */
public class VastParserException extends Exception {
    /**
     * The element that caused the parse error
     */
    public String element;

    /**
     * Constructor
     * @param element the element that caused the parser exception
     * @param ex the source exception
     */
    public VastParserException(String element, Throwable ex) {
        super(ex);
        this.element = element;
    }

    @Override
    public String getMessage() {
        // A cause passed to the constructor supplies the detail message as its toString. With a
        // null cause the second line reads "null".
        return "Error at element " + element + "\n" + super.getMessage();
    }
}
