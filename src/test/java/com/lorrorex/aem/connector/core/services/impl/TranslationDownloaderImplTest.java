package com.lorrorex.aem.connector.core.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrorex.aem.connector.core.ConnectorHostTest;
import com.lorrorex.aem.connector.core.models.TranslationContentItem;
import com.lorrorex.aem.connector.core.models.TranslationRequest;
import com.lorrorex.aem.connector.core.services.TranslationDownloader;
import com.lorrorex.aem.connector.core.services.XliffConversionService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.Test;

/**
 * Downloads of the sample request's items through the host-wired downloader and the platform server stand-in.
 */
class TranslationDownloaderImplTest extends ConnectorHostTest {

    /**
     * Items are children of this folder named by id, such as page-de or xf-de, all from the sample
     * content.
     */
    private static final String ITEMS = "/var/translation/requests/request-1/items/";


    @Test
    void pageFromWebXml() throws Exception {
        download("page-de");

        ValueMap content = properties("/content/site/de/about/jcr:content");
        assertEquals("Über uns", content.get("jcr:title"));
        assertEquals("<p>Wir bauen robuste Fahrräder.</p>", properties("/content/site/de/about/jcr:content/root/intro").get("text"));
        // A same-language reference whose target-language page exists is rewritten; one without stays.
        assertEquals("/content/site/de/contact", properties("/content/site/de/about/jcr:content/root/intro").get("linkURL"));
        assertEquals("/content/dam/site/en/brochure.pdf",
            properties("/content/site/de/about/jcr:content/root/image").get("fileReference"));
        assertEquals("About us", properties("/content/site/en/about/jcr:content").get("jcr:title"));
        // The flag defaults to false when absent, so an item the downloader never marks fails
        // here.
        assertTrue(properties(ITEMS + "page-de").get("imported", false));
    }

    @Test
    void contentFragmentFromXliff() throws Exception {
        download("cf-de");

        ValueMap master = properties("/content/dam/site/de/faq/jcr:content/data/master");
        assertEquals("Wie lange gilt die Garantie?", master.get("question"));
        // A unit without a target keeps its source text.
        assertEquals("Five years on every frame.", master.get("answer"));
        assertEquals("Häufige Fragen", properties("/content/dam/site/de/faq/jcr:content").get("jcr:title"));
        assertTrue(properties(ITEMS + "cf-de").get("imported", false));
    }

    @Test
    void pdfAssetMetadataAndBinaryArriveAsDocx() throws Exception {
        // The metadata item goes first and already writes to the .docx name, so no asset is
        // created under the source's .pdf name.
        download("metadata-de");
        assertNull(host.resourceResolver().getResource("/content/dam/site/de/brochure.pdf"));
        assertEquals("Produktbroschüre", properties("/content/dam/site/de/brochure.docx/jcr:content/metadata").get("dc:title"));

        download("binary-de");
        Resource renditions = host.resourceResolver().getResource("/content/dam/site/de/brochure.docx/jcr:content/renditions");
        List<String> names = new ArrayList<>();
        renditions.getChildren().forEach(rendition -> names.add(rendition.getName()));
        // Exactly one rendition, original, is left, holding the DOCX bytes served for this item.
        assertEquals(List.of("original"), names);
        ValueMap original = renditions.getChild("original/jcr:content").getValueMap();
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", original.get("jcr:mimeType"));
        try (InputStream data = original.get("jcr:data", InputStream.class)) {
            assertEquals("Produktbroschüre (stands in for the translated DOCX document)\n",
                new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(properties(ITEMS + "binary-de").get("imported", false));
    }

    @Test
    void itemWithoutTargetPathGetsItDerived() throws Exception {
        // The sample item xf-de carries no targetPath; the downloader derives the German fragment
        // path and writes the variation's text there.
        download("xf-de");

        assertEquals("<p>Fragen? Rufen Sie uns an.</p>",
            properties("/content/experience-fragments/site/de/footer/mobile/jcr:content/root/text").get("text"));
        assertTrue(properties(ITEMS + "xf-de").get("imported", false));
    }

    @Test
    void refusedDownloadLeavesTheRepositoryUntouched() throws Exception {
        // A French item for file 11, with no French translation served for it, so fetching the
        // translation fails.
        host.create().resource(ITEMS + "page-fr", "sourcePath", "/content/site/en/about",
            "targetPath", "/content/site/fr/about", "targetLanguageId", "fr", "fileId", 11L, "type", "page");
        // Commits so the new item is stored in the repository before the downloader reads it.
        host.resourceResolver().commit();

        assertThrows(IOException.class, () -> download("page-fr"));
        // The failure comes before anything is written: no French tree exists and the item stays
        // unmarked.
        assertNull(host.resourceResolver().getResource("/content/site/fr"));
        assertFalse(properties(ITEMS + "page-fr").get("imported", false));
    }

    @Test
    void xliffOfAnotherLanguageIsRejected() {
        // The file declares target-language fr while the call expects de, and the conversion
        // rejects the mismatch.
        String xliff = "<xliff version=\"1.2\"><file original=\"/content/dam/site/en/faq\" datatype=\"cf-content\""
            + " source-language=\"en\" target-language=\"fr\"><body/></file></xliff>";
        assertThrows(IllegalArgumentException.class, () -> host.getService(XliffConversionService.class)
            .convertXLIFFStreamToXMLDocument(new ByteArrayInputStream(xliff.getBytes(StandardCharsets.UTF_8)), "en", "de"));
    }

    private void download(String itemId) throws Exception {
        Resource item = host.resourceResolver().getResource(ITEMS + itemId);
        host.getService(TranslationDownloader.class).download(
            item.getParent().getParent().adaptTo(TranslationRequest.class), item.adaptTo(TranslationContentItem.class));
        // Refresh so later reads through this resolver see what the download stored.
        host.resourceResolver().refresh();
    }

    /**
     * Throws NullPointerException when nothing exists at the path, failing the test.
     */
    private ValueMap properties(String path) {
        return host.resourceResolver().getResource(path).getValueMap();
    }
}
