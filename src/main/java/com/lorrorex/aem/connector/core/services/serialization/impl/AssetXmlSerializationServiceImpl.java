/*
 * Serializes an asset's metadata node and its descendants into an asset-metadata document and
 * writes translated values back, through the rules-driven walk of the base class. Entry paths are
 * taken relative to the asset rather than the metadata node, so they begin with
 * jcr:content/metadata and resolve from the asset again on import.
 */
package com.lorrorex.aem.connector.core.services.serialization.impl;

import com.lorrorex.aem.connector.core.services.ContentType;
import com.lorrorex.aem.connector.core.services.serialization.XmlContentSerializer;
import com.lorrorex.aem.connector.core.services.translationrules.TranslationRulesService;

import java.util.Set;

import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.w3c.dom.Document;

@Component(service = XmlContentSerializer.class)
public class AssetXmlSerializationServiceImpl extends AbstractContentXmlSerializationService
    implements XmlContentSerializer {

    private static final String METADATA_PATH = "jcr:content/metadata";

    /**
     * Set by the OSGi runtime when the component is built through the no-argument constructor; the
     * package-private constructor sets it directly.
     */
    @Reference
    private TranslationRulesService translationRulesService;

    public AssetXmlSerializationServiceImpl() {
    }

    AssetXmlSerializationServiceImpl(TranslationRulesService translationRulesService) {
        this.translationRulesService = translationRulesService;
    }

    @Override
    public boolean supports(Resource resource, String contentType) {
        // Matches on content type alone; the resource argument is not inspected.
        return ContentType.ASSET.getValue().equals(contentType);
    }

    @Override
    public Document serialize(Resource resource, String contentType) {
        Resource metadata = metadataResource(resource);
        // Metadata is the walk's content root while the asset is the source root, so an entry on
        // the metadata node gets nodePath "jcr:content/metadata".
        return this.serializeContent(metadata, resource, "asset-metadata", contentType);
    }

    @Override
    public void deserialize(Document document, Resource resource, String destinationLanguage) {
        // Called only for its checks: a null asset or one without a metadata node fails before any
        // entry is applied, and entries then resolve from the asset.
        metadataResource(resource);
        this.deserializeContent(document, resource, destinationLanguage, Set.of("asset-metadata"));
    }

    @Override
    protected TranslationRulesService translationRulesService() {
        return this.translationRulesService;
    }

    private static Resource metadataResource(Resource assetResource) {
        if (assetResource == null) {
            throw new IllegalArgumentException("Asset resource must not be null");
        }
        // getChild takes the two-level relative path in one call; a missing level at either step
        // gives null.
        Resource metadata = assetResource.getChild(METADATA_PATH);
        if (metadata == null) {
            throw new IllegalArgumentException("Asset has no metadata node: " + assetResource.getPath());
        }
        return metadata;
    }
}
