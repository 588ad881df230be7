/*
 * Downloads the translated file for one content item from a Crowdin-provided URL, writes it into
 * the repository through a service-user resolver, and then marks the item imported in the
 * translation repository. download() fetches the bytes before opening the resolver, then resolves
 * the target path, which is either stored or derived, and rewritten to .docx for PDF assets. From
 * there it branches three ways. Asset binaries replace the original rendition of the target asset
 * copy. Asset metadata and all other content are parsed into an intermediate document, sniffed as
 * webXML or XLIFF, and deserialized into the target. Missing target assets are made by a JCR
 * workspace copy after missing parent folders are recreated, and every branch commits before the
 * item is marked, so a failure leaves the item unmarked.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.dto.TargetPathEntry;
import com.lorrorex.aem.connector.core.dto.TargetPathResolution;
import com.lorrorex.aem.connector.core.models.TranslationContentItem;
import com.lorrorex.aem.connector.core.models.TranslationRequest;
import com.lorrorex.aem.connector.core.services.ContentType;
import com.lorrorex.aem.connector.core.services.CrowdinDownloadService;
import com.lorrorex.aem.connector.core.services.LanguageCopyService;
import com.lorrorex.aem.connector.core.services.ReferenceUpdateService;
import com.lorrorex.aem.connector.core.services.ServiceUserResolverProvider;
import com.lorrorex.aem.connector.core.services.TargetPathService;
import com.lorrorex.aem.connector.core.services.TranslationDownloader;
import com.lorrorex.aem.connector.core.services.TranslationRepository;
import com.lorrorex.aem.connector.core.services.XliffConversionService;
import com.lorrorex.aem.connector.core.services.serialization.WebXmlConversionService;
import com.lorrorex.aem.connector.core.services.serialization.XmlSerializationService;
import com.lorrorex.aem.connector.core.utils.AssetPathUtils;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;
import com.day.cq.wcm.api.WCMException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.w3c.dom.Document;

/**
 * Implementation of {@link TranslationDownloader}.
 */
@Slf4j
@Component(service = TranslationDownloader.class)
public class TranslationDownloaderImpl implements TranslationDownloader {
    
    /**
     * Separates a metadata item's path from its asset path: assetPath strips it, and
     * translatedAssetTargetPath adds it back after swapping the extension.
     */
    private static final String ASSET_METADATA_SUFFIX = "/jcr:content/metadata";
    /**
     * Relative path from an asset to its original rendition's content node, which is read only for
     * its jcr:mimeType.
     */
    private static final String ORIGINAL_RENDITION_CONTENT = "jcr:content/renditions/original/jcr:content";
    private static final String ORIGINAL_RENDITION_NAME = "original";
    /**
     * Only the first 512 bytes are decoded when choosing between webXML and XLIFF, so a root
     * marker that appears later is not seen.
     */
    private static final int RESPONSE_SNIFF_LENGTH = 512;
    private static final String WEBXML_ROOT_MARKER = "<content";
    private static final String XLIFF_ROOT_MARKER = "<xliff";
    
    @Reference
    private transient XliffConversionService xliffConversionService;
    
    @Reference
    private transient WebXmlConversionService webXmlConversionService;
    
    @Reference
    private transient XmlSerializationService xmlSerializationService;
    
    @Reference
    private transient CrowdinDownloadService crowdinDownloadService;
    
    @Reference
    private ServiceUserResolverProvider resolverProvider;
    
    @Reference
    private LanguageCopyService languageCopyService;
    
    @Reference
    private TranslationRepository translationRepository;
    
    @Reference
    private TargetPathService targetPathService;
    
    @Reference
    private ReferenceUpdateService referenceUpdateService;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void download(
            final TranslationRequest translationRequest, final TranslationContentItem item
    ) throws LoginException, WCMException, IOException {
        // The URL is built per item from the project id, the target language id and the file id,
        // before any repository work starts.
        final String downloadUrl = crowdinDownloadService.getTranslationUrl(
                translationRequest.getProjectId(), item.getTargetLanguageId(), item.getFileId()
        );
        
        // Because the download comes first, an HTTP failure throws before a resolver is opened or
        // anything is written.
        final byte[] xmlData = downloadFromServer(downloadUrl);
        
        // The resolver is closed on every path, including the two early returns and any exception.
        try (ResourceResolver resolver = resolverProvider.getCrowdinResolver()) {
            // The stored or derived path is passed through the PDF rewrite, so a target of
            // /content/dam/fr/a/guide.pdf becomes /content/dam/fr/a/guide.docx.
            final String targetPath = translatedAssetTargetPath(item, targetPathOf(item, resolver));
            // Binary asset items skip XML parsing entirely, and the downloaded bytes become the
            // target's new original rendition.
            if (isAssetBinary(item)) {
                importAssetBinary(resolver, item, targetPath, xmlData);
                resolver.commit();
                translationRepository.markContentItemImported(
                        translationRequest.getTranslationRequestPath(), item.getItemId()
                );
                return;
            }
            
            final Document document = toIntermediateDocument(xmlData, translationRequest, item);

            // Metadata items work on the asset and not on its metadata node. Both paths lose the
            // /jcr:content/metadata suffix before the copy is ensured, and the asset resource is
            // what gets deserialized into.
            if (isAssetMetadata(item)) {
                final Resource targetAsset = ensureAssetLanguageCopy(
                        resolver, assetPath(item.getSourcePath()), assetPath(targetPath)
                );
                xmlSerializationService.deserialize(
                        document, targetAsset, item.getTargetLanguageId(), item.getType()
                );
                resolver.commit();
                translationRepository.markContentItemImported(
                        translationRequest.getTranslationRequestPath(), item.getItemId()
                );
                return;
            }
            
            // Create language copy
            final Resource resource = languageCopyService.createLanguageCopy(
                    resolver, item.getSourcePath(), targetPath, ContentType.fromValue(item.getType())
            );
            
            // Deserialize the translated document into the language copy
            xmlSerializationService.deserialize(
                    document, resource, item.getTargetLanguageId(), item.getType()
            );
            
            // Update references if needed
            referenceUpdateService.updateReferences(
                    resolver, resource, item.getSourcePath(), item.getTargetLanguageId()
            );
            
            // One commit covers the language copy, the deserialized content and the reference
            // updates together.
            resolver.commit();
        }

        // Mark the item as imported only once the translated content is committed.
        translationRepository.markContentItemImported(
                translationRequest.getTranslationRequestPath(), item.getItemId()
        );
    }

    /**
     * Parses the downloaded translation payload into an intermediate document. A webXML {@code <content>} document
     * goes through the webXML conversion; anything else is treated as XLIFF and goes through the XLIFF conversion.
     */
    private Document toIntermediateDocument(
            final byte[] payload, final TranslationRequest translationRequest, final TranslationContentItem item
    ) {
        // The webXML branch needs only the target language, while the XLIFF branch also takes the
        // request's source language.
        if (isWebXmlResponse(payload)) {
            return webXmlConversionService.fromWebXml(
                    new ByteArrayInputStream(payload), item.getTargetLanguageId()
            );
        }
        return xliffConversionService.convertXLIFFStreamToXMLDocument(
                new ByteArrayInputStream(payload), translationRequest.getSourceLanguageId(), item.getTargetLanguageId()
        );
    }

    /**
     * Sniffs whether the response payload is a webXML {@code <content>} document rather than an XLIFF document.
     */
    private static boolean isWebXmlResponse(final byte[] payload) {
        final String head = new String(payload, 0, Math.min(payload.length, RESPONSE_SNIFF_LENGTH), StandardCharsets.UTF_8);
        final int content = head.indexOf(WEBXML_ROOT_MARKER);
        final int xliff = head.indexOf(XLIFF_ROOT_MARKER);
        // A head holding "<content" and no "<xliff" is webXML. If "<xliff" comes before
        // "<content", for example at offsets 39 and 200, the payload is XLIFF. A head with neither
        // marker also falls to XLIFF.
        return content >= 0 && (xliff < 0 || content < xliff);
    }
    
    /**
     * Uses the target path persisted with the content item, deriving it from the source path if none is stored.
     */
    private String targetPathOf(final TranslationContentItem item, final ResourceResolver resolver) throws IOException {
        // A null, empty or whitespace-only stored path triggers derivation.
        if (StringUtils.isNotBlank(item.getTargetPath())) {
            return item.getTargetPath();
        }
        log.warn("Item has no stored target path, deriving it: sourcePath={}, targetLanguageId={}",
                item.getSourcePath(), item.getTargetLanguageId());
        // Resolves for the single target language, and uses the entry keyed by that language id
        // only when the resolution reports itself resolved.
        final TargetPathResolution resolution = targetPathService.resolve(
                item.getSourcePath(), List.of(item.getTargetLanguageId()), resolver
        );
        final TargetPathEntry entry = resolution.isResolved()
                ? resolution.getTargetPaths().get(item.getTargetLanguageId())
                : null;
        if (entry != null && !StringUtils.isBlank(entry.getPath())) {
            return entry.getPath();
        }
        // No fallback path is guessed, so download fails before anything is written.
        throw new IOException(
                "Could not derive target path: sourcePath=" + item.getSourcePath()
                        + ", targetLanguageId=" + item.getTargetLanguageId()
        );
    }

    /**
     * Asset items are split by payload type, and an asset item with any other payload type falls
     * through to the language-copy path.
     */
    private boolean isAssetBinary(final TranslationContentItem item) {
        return ContentType.ASSET.getValue().equals(item.getType()) && "binary".equals(item.getPayloadType());
    }

    private boolean isAssetMetadata(final TranslationContentItem item) {
        return ContentType.ASSET.getValue().equals(item.getType()) && "metadata".equals(item.getPayloadType());
    }

    /**
     * Replaces the target asset's original rendition with the downloaded bytes, creating the
     * target asset from the source first if it is absent.
     */
    private void importAssetBinary(
            final ResourceResolver resolver, final TranslationContentItem item, final String targetPath, 
            final byte[] binaryData
    ) throws PersistenceException {
        final Resource targetAssetResource = ensureAssetLanguageCopy(resolver, item.getSourcePath(), targetPath);
        final Asset targetAsset = targetAssetResource.adaptTo(Asset.class);
        if (targetAsset == null) {
            throw new PersistenceException("Target resource is not a DAM asset: " + targetAssetResource.getPath());
        }

        final Resource sourceOriginalContent = originalRenditionContent(resolver, item.getSourcePath());
        // The MIME type is taken from the source asset's original rendition, because the
        // downloaded bytes carry none.
        final String mimeType = sourceOriginalContent == null ? null : 
                sourceOriginalContent.getValueMap().get("jcr:mimeType", String.class);
        
        // PDF sources get the DOCX MIME type, matching their .docx target path. Other sources keep
        // the source type, or application/octet-stream when it is missing or blank.
        final boolean translatedPdf = isPdfAsset(item.getSourcePath());
        final String resolvedMimeType = translatedPdf
                ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                : StringUtils.defaultIfBlank(mimeType, "application/octet-stream");

        // Every rendition except original is removed before the new original is written, so none
        // remain from the copied source binary.
        removeNonOriginalRenditions(targetAsset);
        final Rendition updatedOriginal = targetAsset.addRendition(
                ORIGINAL_RENDITION_NAME, new ByteArrayInputStream(binaryData), resolvedMimeType
        );
        // A null result is treated as a failure, so download neither commits nor marks the item.
        if (updatedOriginal == null) {
            throw new PersistenceException(
                    "DAM API did not update the target asset original rendition: " + targetAssetResource.getPath()
            );
        }
    }

    /**
     * Translated PDF assets are imported as DOCX: the target path gets a {@code .docx} extension.
     */
    private String translatedAssetTargetPath(final TranslationContentItem item, final String targetPath) {
        // The PDF check uses the source path, so a target already ending in .docx is still routed
        // through replacePdfExtension.
        if (ContentType.ASSET.getValue().equals(item.getType()) && isPdfAsset(item.getSourcePath())) {
            // assetPath returns null only for null input, so this rejects a null target path.
            final String targetAssetPath = Objects.requireNonNull(assetPath(targetPath), "PDF target path must not be null");
            final String docxAssetPath = replacePdfExtension(targetAssetPath);
            // The metadata suffix is reattached, so /content/dam/fr/guide.pdf/jcr:content/metadata
            // becomes /content/dam/fr/guide.docx/jcr:content/metadata.
            return isAssetMetadata(item)
                    ? docxAssetPath + ASSET_METADATA_SUFFIX
                    : docxAssetPath;
        }
        return targetPath;
    }

    private boolean isPdfAsset(final String path) {
        return AssetPathUtils.isPdfPath(assetPath(path));
    }

    /**
     * Covers three cases: a .docx path is returned unchanged, a path without a PDF extension gets
     * .docx appended, and a trailing .pdf is replaced, turning guide.pdf into guide.docx.
     */
    private String replacePdfExtension(final String path) {
        if (AssetPathUtils.isDocxPath(path)) {
            return path;
        }
        if (!AssetPathUtils.isPdfPath(path)) {
            return path + ".docx";
        }
        return path.substring(0, path.length() - ".pdf".length()) + ".docx";
    }

    /**
     * Names are collected into a list first, so renditions are removed only after iteration over
     * them has finished.
     */
    private void removeNonOriginalRenditions(final Asset asset) {
        final List<String> nonOriginalRenditionNames = asset.getRenditions().stream()
                .map(Rendition::getName)
                .filter(name -> !ORIGINAL_RENDITION_NAME.equals(name))
                .collect(Collectors.toList());
        nonOriginalRenditionNames.forEach(asset::removeRendition);
    }
    
    /**
     * Returns the target asset language copy, creating it with a JCR workspace copy if absent.
     */
    static Resource ensureAssetLanguageCopy(
            final ResourceResolver resolver, final String sourceAssetPath, final String targetAssetPath
    ) throws PersistenceException {
        // An existing target is returned as it is, and no source content is copied over it.
        Resource targetAsset = resolver.getResource(targetAssetPath);
        if (targetAsset != null) {
            return targetAsset;
        }

        final Resource sourceAsset = resolver.getResource(sourceAssetPath);
        if (sourceAsset == null) {
            throw new PersistenceException("Source asset not found: " + sourceAssetPath);
        }

        // For source /content/dam/en/a/b.pdf and target /content/dam/fr/a/b.docx, the folders
        // mirrored are /content/dam/en/a and /content/dam/fr/a.
        final String targetParentPath = StringUtils.substringBeforeLast(targetAssetPath, "/");
        ensureAncestors(
                resolver,
                StringUtils.substringBeforeLast(sourceAssetPath, "/"),
                targetParentPath
        );
        // Workspace.copy acts on persisted state, so the newly created folders must be saved
        // before the copy can find its destination parent.
        resolver.commit();
        ensureTargetParentExists(resolver, targetParentPath);
        
        // The copy is written directly to the workspace and not through the resolver's pending
        // changes, which is why the result is re-read afterwards.
        copyAsset(resolver, sourceAssetPath, targetAssetPath);
        final Resource copied = resolver.getResource(targetAssetPath);
        if (copied == null) {
            throw new PersistenceException("Target asset not found after copy: " + targetAssetPath);
        }
        return copied;
    }
    
    private static void copyAsset(
            final ResourceResolver resolver, final String sourceAssetPath, final String targetAssetPath
    ) throws PersistenceException {
        final Session session = resolver.adaptTo(Session.class);
        if (session == null) {
            throw new PersistenceException("Could not adapt ResourceResolver to JCR Session");
        }
        
        try {
            session.getWorkspace().copy(sourceAssetPath, targetAssetPath);
        } catch (final RepositoryException e) {
            throw new PersistenceException("Failed to copy asset from " + sourceAssetPath 
                    + " to " + targetAssetPath, e);
        }
    }
    
    /**
     * Walks both paths upward in step until a target ancestor exists, then creates each missing
     * target folder top-down. Each folder gets the primary type of the source folder at the same
     * depth. If /content/dam/fr exists but /content/dam/fr/a does not, "a" is created with the
     * type of /content/dam/en/a.
     */
    private static void ensureAncestors(
            final ResourceResolver resolver, final String sourceParentPath, final String targetParentPath
    ) throws PersistenceException {
        if (resolver.getResource(targetParentPath) != null) {
            return;
        }

        final String sourceGrandParent = StringUtils.substringBeforeLast(sourceParentPath, "/");
        final String targetGrandParent = StringUtils.substringBeforeLast(targetParentPath, "/");
        ensureAncestors(resolver, sourceGrandParent, targetGrandParent);

        final Resource sourceParent = resolver.getResource(sourceParentPath);
        final Resource targetGrandParentResource = resolver.getResource(targetGrandParent);
        if (sourceParent == null) {
            throw new PersistenceException("Source asset parent not found: " + sourceParentPath);
        }
        if (targetGrandParentResource == null) {
            throw new PersistenceException("Target asset parent not found: " + targetGrandParent);
        }

        final Map<String, Object> props = new HashMap<>();
        // When the source folder has no primary type, the new node's type is left to
        // resolver.create's default.
        final String primaryType = sourceParent.getValueMap().get("jcr:primaryType", String.class);
        if (StringUtils.isNotBlank(primaryType)) {
            props.put("jcr:primaryType", primaryType);
        }
        resolver.create(targetGrandParentResource, StringUtils.substringAfterLast(targetParentPath, "/"), props);
    }
    
    private static void ensureTargetParentExists(
            final ResourceResolver resolver, final String targetParentPath
    ) throws PersistenceException {
        // Confirms that the target parent exists once the created folders have been committed.
        if (resolver.getResource(targetParentPath) == null) {
            throw new PersistenceException("Target asset parent not found after creation: " + targetParentPath);
        }
    }

    /**
     * Returns null when the asset or its original rendition content is missing, which makes the
     * caller fall back to the default MIME type.
     */
    private Resource originalRenditionContent(final ResourceResolver resolver, final String assetPath) {
        final Resource asset = resolver.getResource(assetPath);
        return asset == null ? null : asset.getChild(ORIGINAL_RENDITION_CONTENT);
    }

    /**
     * Null and paths without the metadata suffix pass through unchanged.
     */
    private String assetPath(final String path) {
        return path != null && path.endsWith(ASSET_METADATA_SUFFIX)
                ? path.substring(0, path.length() - ASSET_METADATA_SUFFIX.length())
                : path;
    }

    /**
     * Downloads the translation file from Crowdin.
     *
     * @param downloadUrl the download URL
     * @return the downloaded bytes
     * @throws IOException on HTTP or read failure
     */
    private byte[] downloadFromServer(
            final String downloadUrl
    ) throws IOException {
        // The client is built from JVM system properties such as proxy settings, and it is closed
        // once the bytes are read.
        try (CloseableHttpClient httpClient = HttpClients.createSystem()) {
            return downloadFromServer(httpClient, downloadUrl);
        }
    }

    /**
     * Downloads using a caller-supplied {@link CloseableHttpClient}; {@link #downloadFromServer(String)} owns the
     * client lifecycle.
     *
     * @param httpClient the HTTP client to use (not closed here)
     * @param downloadUrl the download URL
     * @return the downloaded bytes
     * @throws IOException on HTTP or read failure
     */
    protected byte[] downloadFromServer(
            final CloseableHttpClient httpClient, final String downloadUrl
    ) throws IOException {
        final HttpGet request = new HttpGet(downloadUrl);

        // read data stream from http connect
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // Any status other than 200, including other 2xx codes, is an IOException, so nothing
            // is imported.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Failed to download file. HTTP Status: " 
                        + response.getStatusLine().getStatusCode());
            }
            return EntityUtils.toByteArray(response.getEntity());
        }
    }
}
