package com.dorlavan.shared_lib.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 */
public class IabException extends Exception {
    /**
     * Kept so callers can read the response code, not just the text message.
     */
    IabResult result;

    /**
     * Initializes a new instance of {@link IabException}
     * @param response response code in {@link IabResult}.
     * @param detailMessage detail message.
     */
    public IabException(int response, String detailMessage) {
        this(new IabResult(response, detailMessage));
    }

    /**
     * Initializes a new instance of {@link IabException}
     * @param response response code in {@link IabResult}.
     * @param detailMessage detail message.
     * @param cause the cause.
     */
    public IabException(int response, String detailMessage, Exception cause) {
        this(new IabResult(response, detailMessage), cause);
    }

    /**
     * Initializes a new instance of {@link IabException}
     * @param result The result (error).
     */
    public IabException(IabResult result) {
        // A null cause means no earlier exception is attached.
        this(result, null);
    }

    /**
     * Initializes a new instance of {@link IabException}
     * @param result The result (error).
     * @param cause Previous exception in call chain.
     */
    public IabException(IabResult result, Exception cause) {
        // The exception message is taken from the result, so getMessage() matches the result's
        // message.
        super(result.getMessage(), cause);
        this.result = result;
    }

    /**
     * @return the {@link IabResult}.
     */
    public IabResult getResult() {
        return result;
    }
}
