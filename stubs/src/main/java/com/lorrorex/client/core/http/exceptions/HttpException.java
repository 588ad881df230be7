// Stand-in of the translation platform's API client: see README.md.
package com.lorrorex.client.core.http.exceptions;

/**
 * A failed call to the platform's API: a refused request or a failed connection.
 */
public class HttpException extends RuntimeException {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
