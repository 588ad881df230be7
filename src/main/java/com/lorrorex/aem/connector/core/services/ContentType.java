package com.lorrorex.aem.connector.core.services;

/**
 * The kinds of content that are sent for translation, with the value stored on a translation item.
 */
public enum ContentType {
    PAGE("page"),
    EXPERIENCE_FRAGMENT("experience-fragment"),
    CONTENT_FRAGMENT("content-fragment"),
    ASSET("asset");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a value that names no content type
     */
    public static ContentType fromValue(String value) {
        for (ContentType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown content type: " + value);
    }
}
