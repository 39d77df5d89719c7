package com.dorlavan.shared_lib.billing;

/**
 * Exception thrown when encountering an invalid Base64 string.
 */
public class Base64DecoderException extends Exception {
    /**
     * Both constructors carry only a message; no cause can be attached.
     */
    public Base64DecoderException() {}
    public Base64DecoderException(String s) { super(s); }
}
