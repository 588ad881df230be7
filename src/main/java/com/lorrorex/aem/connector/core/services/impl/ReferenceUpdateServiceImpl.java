/*
 * Walks the copy's subtree depth-first and rewrites path-valued String and String[] properties
 * from the source's language to the target language. A value is replaced only when three things
 * hold: it starts with a slash, its language root ends in the same segment as the source path's
 * root, and the path the target path service gives for the language exists. Changes go into each
 * resource's modifiable value map and stay pending on the resolver until someone commits.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.day.cq.commons.LanguageUtil;
import com.lorrorex.aem.connector.core.dto.TargetPathEntry;
import com.lorrorex.aem.connector.core.dto.TargetPathResolution;
import com.lorrorex.aem.connector.core.services.ReferenceUpdateService;
import com.lorrorex.aem.connector.core.services.TargetPathService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link ReferenceUpdateService}. In the copy's subtree, a String or String[] value that is a
 * repository path in the source's language, and whose target-language path exists, is replaced by that path.
 * Nothing is committed here.
 */
@Component(service = ReferenceUpdateService.class)
public class ReferenceUpdateServiceImpl implements ReferenceUpdateService {

    @Reference
    private TargetPathService targetPathService;

    @Override
    public void updateReferences(ResourceResolver resolver, Resource copy, String sourcePath, String language) {
        // The source language is the last segment of the source path's language root, e.g. en for
        // /content/site/en/a. With no language root found, nothing in the copy is touched.
        String sourceLanguage = languageSegment(sourcePath);
        if (sourceLanguage != null) {
            update(resolver, copy, sourceLanguage, language);
        }
    }

    private void update(ResourceResolver resolver, Resource resource, String sourceLanguage, String language) {
        ModifiableValueMap properties = resource.adaptTo(ModifiableValueMap.class);
        if (properties != null) {
            // Iterates a snapshot of the properties, so put can change the live map during the
            // loop.
            for (Map.Entry<String, Object> property : Map.copyOf(properties).entrySet()) {
                Object value = property.getValue();
                if (value instanceof String) {
                    String target = targetOf(resolver, (String) value, sourceLanguage, language);
                    if (!target.equals(value)) {
                        properties.put(property.getKey(), target);
                    }
                } else if (value instanceof String[]) {
                    // The array is cloned, so the stored value is never changed in place. It is
                    // written back only when at least one element was replaced.
                    String[] values = ((String[]) value).clone();
                    boolean changed = false;
                    for (int i = 0; i < values.length; i++) {
                        String target = targetOf(resolver, values[i], sourceLanguage, language);
                        changed |= !target.equals(values[i]);
                        values[i] = target;
                    }
                    if (changed) {
                        properties.put(property.getKey(), values);
                    }
                }
            }
        }
        for (Resource child : resource.getChildren()) {
            update(resolver, child, sourceLanguage, language);
        }
    }

    private String targetOf(ResourceResolver resolver, String value, String sourceLanguage, String language) {
        // With source language en and language de, /content/site/en/b becomes /content/site/de/b
        // if that resource exists. A value such as /content/site/fr/b, plain text, or a path whose
        // target is missing is returned unchanged.
        if (!value.startsWith("/") || !sourceLanguage.equals(languageSegment(value))) {
            return value;
        }
        TargetPathResolution resolution = targetPathService.resolve(value, List.of(language), resolver);
        TargetPathEntry entry = resolution.isResolved() ? resolution.getTargetPaths().get(language) : null;
        return entry != null && resolver.getResource(entry.getPath()) != null ? entry.getPath() : value;
    }

    /**
     * Returns null when LanguageUtil finds no language root in the path.
     */
    private static String languageSegment(String path) {
        String languageRoot = LanguageUtil.getLanguageRoot(path);
        return languageRoot == null ? null : StringUtils.substringAfterLast(languageRoot, "/");
    }
}
