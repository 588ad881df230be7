/*
 * Derives language-copy paths from the source path string alone. When LanguageUtil finds no
 * language root, the result is unresolved and holds an empty map. Otherwise each requested
 * language gets one entry, kept in request order, and a repeated language just overwrites its own
 * entry with the same path.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.day.cq.commons.LanguageUtil;
import com.lorrorex.aem.connector.core.dto.TargetPathEntry;
import com.lorrorex.aem.connector.core.dto.TargetPathResolution;
import com.lorrorex.aem.connector.core.services.TargetPathService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;

/**
 * Implementation of {@link TargetPathService}: the language root of the source path has its last segment
 * replaced by each language, so {@code /content/site/en/a} gives {@code /content/site/de/a}.
 */
@Component(service = TargetPathService.class)
public class TargetPathServiceImpl implements TargetPathService {

    @Override
    public TargetPathResolution resolve(String sourcePath, List<String> languages, ResourceResolver resolver) {
        String languageRoot = LanguageUtil.getLanguageRoot(sourcePath);
        if (languageRoot == null) {
            return new TargetPathResolution(false, Collections.emptyMap());
        }
        // For /content/site/en/a/b the root is /content/site/en, so parent is /content/site and
        // rest is /a/b. Language de then yields /content/site/de/a/b.
        String parent = StringUtils.substringBeforeLast(languageRoot, "/");
        String rest = sourcePath.substring(languageRoot.length());
        Map<String, TargetPathEntry> targetPaths = new LinkedHashMap<>();
        for (String language : languages) {
            targetPaths.put(language, new TargetPathEntry(parent + "/" + language + rest));
        }
        return new TargetPathResolution(true, targetPaths);
    }
}
