/*
 * Sling model over a translation request resource that exposes its stored project id, its source
 * language and the resource's own path. Missing properties keep their defaults, 0 and null.
 */
package com.lorrorex.aem.connector.core.models;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.DefaultInjectionStrategy;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.Self;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;

/**
 * A translation request stored in the repository; its items are the children {@code items/<itemId>}.
 */
@Getter
@Model(adaptables = Resource.class, defaultInjectionStrategy = DefaultInjectionStrategy.OPTIONAL)
public class TranslationRequest {

    @ValueMapValue
    private long projectId;

    @ValueMapValue
    private String sourceLanguageId;

    @Getter(AccessLevel.NONE)
    @Self
    private Resource resource;

    /**
     * This path is the base that item paths are built on, as path/items/itemId.
     */
    public String getTranslationRequestPath() {
        return resource.getPath();
    }
}
