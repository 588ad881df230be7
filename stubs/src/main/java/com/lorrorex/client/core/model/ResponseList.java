// Stand-in of the translation platform's API client: see README.md.
package com.lorrorex.client.core.model;

import java.util.List;

/**
 * One page of rows that a list call answers.
 */
public class ResponseList<T> {

    private final List<T> data;

    public ResponseList(List<T> data) {
        this.data = List.copyOf(data);
    }

    public List<T> getData() {
        return data;
    }
}
