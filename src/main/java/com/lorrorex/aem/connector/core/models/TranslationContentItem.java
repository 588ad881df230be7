package com.lorrorex.aem.connector.core.models;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.DefaultInjectionStrategy;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.Self;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;

/**
 * One item of a translation request: a source path sent as one platform file and imported into one language.
 * {@code type} is a {@link com.lorrorex.aem.connector.core.services.ContentType} value; for assets,
 * {@code payloadType} is {@code binary} or {@code metadata}.
 */
@Getter
@Model(adaptables = Resource.class, defaultInjectionStrategy = DefaultInjectionStrategy.OPTIONAL)
public class TranslationContentItem {

    @ValueMapValue
    private String sourcePath;

    @ValueMapValue
    private String targetPath;

    @ValueMapValue
    private String targetLanguageId;

    @ValueMapValue
    private long fileId;

    @ValueMapValue
    private String type;

    @ValueMapValue
    private String payloadType;

    @Getter(AccessLevel.NONE)
    @Self
    private Resource resource;

    public String getItemId() {
        return resource.getName();
    }
}
