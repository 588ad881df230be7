package com.lorrorex.aem.connector.core.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * File-type tests on asset paths, by their case-insensitive suffix; a null path is neither type.
 */
public final class AssetPathUtils {

    private AssetPathUtils() {
    }

    public static boolean isPdfPath(String path) {
        return StringUtils.endsWithIgnoreCase(path, ".pdf");
    }

    public static boolean isDocxPath(String path) {
        return StringUtils.endsWithIgnoreCase(path, ".docx");
    }
}
