package com.lorrorex.aem.connector.core.exceptions;

/**
 * A call to the translation platform failed; the status is the HTTP status where one is known, else 0.
 */
public class ApiClientException extends Exception {

    private final int status;

    public ApiClientException(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public ApiClientException(String message, Throwable cause, int status) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
