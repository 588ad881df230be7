// Stand-in of the translation platform's API client: see README.md.
package com.lorrorex.client.core.http.exceptions;

/**
 * The platform answered HTTP 400: the request itself is invalid.
 */
public class HttpBadRequestException extends HttpException {

    public HttpBadRequestException(String message) {
        super(message);
    }
}
