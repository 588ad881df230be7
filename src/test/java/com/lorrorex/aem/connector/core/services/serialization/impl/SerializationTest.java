/*
 * Exercises the registered serializers, the translation rules they apply and the import dispatch
 * on the sample content. The serialize helper picks the first XmlContentSerializer that supports a
 * resource and type, while imports go through XmlSerializationService. Serialized documents hold
 * entry elements with nodePath and property attributes and value children; entries, setValues and
 * addEntry read and edit them by the key nodePath/property, so tests can fake a translation, add
 * entries the rules would never emit, and check what the import writes or refuses.
 */
package com.lorrorex.aem.connector.core.services.serialization.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.ElementTemplate;
import com.adobe.cq.dam.cfm.FragmentTemplate;
import com.lorrorex.aem.connector.core.ConnectorHostTest;
import com.lorrorex.aem.connector.core.services.serialization.WebXmlConversionService;
import com.lorrorex.aem.connector.core.services.serialization.XmlContentSerializer;
import com.lorrorex.aem.connector.core.services.serialization.XmlSerializationService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The serializers, the translation rules and the dispatch, registered as the host registers them.
 */
class SerializationTest extends ConnectorHostTest {


    @Test
    void pageRoundTripIntoACopyWithOtherValues() throws Exception {
        // Paths in entries are relative to the page, such as jcr:content/jcr:title.
        Document document = serialize("/content/site/en/about", "page");
        Map<String, List<String>> entries = entries(document);
        assertEquals("page-content", document.getDocumentElement().getNodeName());
        // A multi-valued property yields one entry with one value element per item, in order.
        assertEquals(List.of("Light frames", "Long warranty"), entries.get("jcr:content/root/highlights/text"));
        assertEquals(List.of("About us"), entries.get("jcr:content/jcr:title"));
        // Not translatable: a language property, a reference, and the subtree of a listed resource type.
        assertFalse(entries.containsKey("jcr:content/jcr:language"));
        assertFalse(entries.containsKey("jcr:content/root/intro/linkURL"));
        assertFalse(entries.containsKey("jcr:content/root/snippet/text"));

        // Workspace.copy writes the German copy straight to the workspace, so the import has a
        // target holding the English values.
        host.resourceResolver().adaptTo(Session.class).getWorkspace().copy("/content/site/en/about", "/content/site/de/about");
        setValues(document, "jcr:content/jcr:title", "Über uns");
        setValues(document, "jcr:content/root/highlights/text", "Leichte Rahmen", "Lange Garantie");
        // Entries the rules do not allow are added by hand to check that the import ignores them:
        // a foreign language value, a reference, and a path that climbs out of the copy with ../
        // into the English page.
        addEntry(document, "jcr:content", "jcr:language", "xx");
        addEntry(document, "jcr:content/root/intro", "linkURL", "/elsewhere");
        addEntry(document, "jcr:content/../../../en/about/jcr:content", "jcr:title", "Outside the copy");
        host.getService(XmlSerializationService.class)
            .deserialize(document, resource("/content/site/de/about"), "de", "page");

        ValueMap copy = resource("/content/site/de/about/jcr:content").getValueMap();
        assertEquals("Über uns", copy.get("jcr:title", String.class));
        // jcr:language gets the destination language passed to the import, not the xx from the
        // document.
        assertEquals("de", copy.get("jcr:language", String.class));
        // Both highlight values come back as one String array.
        assertArrayEquals(new String[] {"Leichte Rahmen", "Lange Garantie"},
            (String[]) resource("/content/site/de/about/jcr:content/root/highlights").getValueMap().get("text"));
        // The hand-added linkURL is not applied, so the copy keeps the English link it was copied
        // with.
        assertEquals("/content/site/en/contact",
            resource("/content/site/de/about/jcr:content/root/intro").getValueMap().get("linkURL", String.class));
        // The climbing entry did not touch the English page.
        assertEquals("About us", resource("/content/site/en/about/jcr:content").getValueMap().get("jcr:title"));
    }

    @Test
    void experienceFragmentWithItsVariationsAndDispatch() throws Exception {
        // Serializing from the variation's jcr:content with a blank type still yields the whole
        // fragment: the fragment root is found upward, and entry paths start from it with the
        // variation name.
        Document document = serialize("/content/experience-fragments/site/en/footer/mobile/jcr:content", "");
        assertEquals("xf-content", document.getDocumentElement().getNodeName());
        Map<String, List<String>> entries = entries(document);
        assertEquals(List.of("<p>Questions? Write to us.</p>"), entries.get("master/jcr:content/root/text/text"));
        assertEquals(List.of("<p>Questions? Call us.</p>"), entries.get("mobile/jcr:content/root/text/text"));

        // A blank type inside a fragment page goes to the fragment serializer, not the page serializer.
        setValues(document, "mobile/jcr:content/root/text/text", "<p>Fragen? Rufen Sie uns an.</p>");
        XmlSerializationService dispatch = host.getService(XmlSerializationService.class);
        Resource mobile = resource("/content/experience-fragments/site/en/footer/mobile");
        // The import writes into the English fragment itself, resolving mobile/... below the same
        // root.
        dispatch.deserialize(document, mobile, "de", "");
        assertEquals("<p>Fragen? Rufen Sie uns an.</p>",
            resource("/content/experience-fragments/site/en/footer/mobile/jcr:content/root/text").getValueMap().get("text"));

        // An unsupported type, and an explicit page type on a fragment variation, both end in
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dispatch.deserialize(document, mobile, "de", "video"));
        assertThrows(IllegalArgumentException.class, () -> dispatch.deserialize(document, mobile, "de", "page"));
    }

    @Test
    void assetMetadata() {
        Document document = serialize("/content/dam/site/en/brochure.pdf", "asset");
        assertEquals("asset-metadata", document.getDocumentElement().getNodeName());
        // Exact equality shows that only the title and description of the metadata node are
        // emitted.
        assertEquals(Map.of("jcr:content/metadata/dc:title", List.of("Product brochure"),
            "jcr:content/metadata/dc:description", List.of("All our bikes at a glance")), entries(document));
    }

    @Test
    void contentFragmentLegacyTextRendition() throws Exception {
        // A content fragment built with only an HTML original rendition and no data node.
        host.build().resource("/content/dam/site/en/note", "jcr:primaryType", "dam:Asset")
            .resource("jcr:content", "jcr:primaryType", "dam:AssetContent", "contentFragment", true)
            .resource("renditions", "jcr:primaryType", "nt:folder")
            .resource("original", "jcr:primaryType", "nt:file")
            .resource("jcr:content", "jcr:primaryType", "nt:resource", "jcr:mimeType", "text/html",
                "jcr:data", new ByteArrayInputStream("<p>Old note</p>".getBytes(StandardCharsets.UTF_8)));
        // Commit persists the built nodes so the serializer reads them from the repository.
        host.resourceResolver().commit();

        Document document = serialize("/content/dam/site/en/note", "content-fragment");
        String rendition = "jcr:content/renditions/original/jcr:content/jcr:data";
        // The rendition's binary is read as text and offered as a single value.
        assertEquals(List.of("<p>Old note</p>"), entries(document).get(rendition));

        setValues(document, rendition, "<p>Alte Notiz</p>");
        // An entry climbing out of the fragment with ../ to the brochure's original rendition; the
        // import must leave that binary alone, as the last assertion checks.
        String brochure = "jcr:content/renditions/../../../brochure.pdf/jcr:content/renditions/original/jcr:content";
        addEntry(document, brochure, "jcr:data", "Outside the fragment");
        host.getService(XmlSerializationService.class)
            .deserialize(document, resource("/content/dam/site/en/note"), "de", "content-fragment");
        // Dropping /jcr:data gives the rendition's jcr:content node holding the new binary.
        try (InputStream data = resource("/content/dam/site/en/note/" + rendition.replace("/jcr:data", ""))
            .getValueMap().get("jcr:data", InputStream.class)) {
            assertEquals("<p>Alte Notiz</p>", new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("%PDF-1.4 brochure", resource("/content/dam/site/en/brochure.pdf/jcr:content/renditions/original/jcr:content")
            .getValueMap().get("jcr:data", String.class));
    }

    @Test
    void contentFragmentModelFlagsAddElementsOutsideTheRules() {
        // summary is not a name the rules list, so it is left out while no model is known.
        host.build().resource("/content/dam/site/en/faq/jcr:content/data/master/extra", "jcr:primaryType",
            "nt:unstructured", "summary", "Warranty facts", "internalNote", "Check");
        String summary = "jcr:content/data/master/extra/summary";
        assertFalse(entries(serialize("/content/dam/site/en/faq", "content-fragment")).containsKey(summary));

        ContentFragment fragment = mock(ContentFragment.class);
        FragmentTemplate template = mock(FragmentTemplate.class);
        // Three model elements: summary flagged with the string true, internalNote with the
        // boolean false, question with no flag at all.
        Iterator<ElementTemplate> elements = List.of(element("summary", "true"), element("internalNote", false),
            element("question", null)).iterator();
        when(fragment.getTemplate()).thenReturn(template);
        // The same iterator is returned on every call, so a second pass over the template would
        // find no elements.
        when(template.getElements()).thenReturn(elements);
        // From now on the resource adapts to the mocked fragment, so the serializer sees its
        // model.
        host.registerAdapter(Resource.class, ContentFragment.class, fragment);

        Map<String, List<String>> entries = entries(serialize("/content/dam/site/en/faq", "content-fragment"));
        // The model flag adds summary although the rules do not list it, internalNote stays out,
        // and an element without a flag is still emitted.
        assertEquals(List.of("Warranty facts"), entries.get(summary));
        assertFalse(entries.containsKey("jcr:content/data/master/extra/internalNote"));
        assertTrue(entries.containsKey("jcr:content/data/master/question"));
    }

    @Test
    void webXmlRoundTrip() throws Exception {
        WebXmlConversionService webXml = host.getService(WebXmlConversionService.class);
        // The preview contains a script tag and the sequence ]]>, which would close a CDATA
        // section; it must still come back unchanged after parsing.
        String preview = "<script>if (a[b[0]]>1) {}</script>";
        String xml = webXml.toWebXml(serialize("/content/site/en/about", "page"), preview);

        Document parsed = WebXmlConversionServiceImpl.parseSecurely(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(preview, parsed.getElementsByTagName("page_html").item(0).getTextContent());
        NodeList strings = parsed.getElementsByTagName("string");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < strings.getLength(); i++) {
            ids.add(((Element) strings.item(i)).getAttribute("id"));
        }
        // String ids are absolute node paths plus property, and items of a multi-valued property
        // get a zero-based index in brackets.
        assertTrue(ids.contains("/content/site/en/about/jcr:content/jcr:title"));
        assertTrue(ids.contains("/content/site/en/about/jcr:content/root/highlights/text[1]"));

        // A translated file with the highlight items out of order and the title marked
        // translatable=false.
        String translated = "<content sourcePath=\"/content/site/en/about\">"
            + "<string id=\"/content/site/en/about/jcr:content/root/highlights/text[1]\">B</string>"
            + "<string id=\"/content/site/en/about/jcr:content/root/highlights/text[0]\">A</string>"
            + "<string id=\"/content/site/en/about/jcr:content/jcr:title\" translatable=\"false\">T</string>"
            + "</content>";
        Document back = webXml.fromWebXml(new ByteArrayInputStream(translated.getBytes(StandardCharsets.UTF_8)), "de");
        // fromWebXml puts the items back by index and drops the non-translatable string, leaving
        // one entry whose path is relative to sourcePath.
        assertEquals(Map.of("jcr:content/root/highlights/text", List.of("A", "B")), entries(back));
        assertEquals("de", back.getDocumentElement().getAttribute("targetLanguage"));
    }

    /**
     * A mocked model element whose metadata holds the given translatable flag, or no metadata for
     * null.
     */
    private static ElementTemplate element(String name, Object translatable) {
        ElementTemplate element = mock(ElementTemplate.class);
        when(element.getName()).thenReturn(name);
        when(element.getMetaData()).thenReturn(translatable == null ? Map.of() : Map.of("translatable", translatable));
        return element;
    }

    /**
     * Tries the registered serializers in the order the host returns them and fails the test when
     * none supports the resource.
     */
    private Document serialize(String path, String type) {
        Resource resource = resource(path);
        for (XmlContentSerializer serializer : host.getServices(XmlContentSerializer.class, null)) {
            if (serializer.supports(resource, type)) {
                return serializer.serialize(resource, type);
            }
        }
        throw new AssertionError("No serializer for " + path);
    }

    private Resource resource(String path) {
        return host.resourceResolver().getResource(path);
    }

    /** Entries by {@code nodePath/property}, with their values in order. */
    private static Map<String, List<String>> entries(Document document) {
        // Later entries with the same key replace earlier ones; LinkedHashMap keeps document
        // order.
        Map<String, List<String>> entries = new LinkedHashMap<>();
        NodeList nodes = document.getElementsByTagName("entry");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element entry = (Element) nodes.item(i);
            List<String> values = new ArrayList<>();
            NodeList valueNodes = entry.getElementsByTagName("value");
            for (int j = 0; j < valueNodes.getLength(); j++) {
                values.add(valueNodes.item(j).getTextContent());
            }
            entries.put(entry.getAttribute("nodePath") + "/" + entry.getAttribute("property"), values);
        }
        return entries;
    }

    /**
     * Overwrites the first values.length value elements of each matching entry; extra existing
     * values stay, and more values than elements would throw NullPointerException.
     */
    private static void setValues(Document document, String key, String... values) {
        NodeList nodes = document.getElementsByTagName("entry");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element entry = (Element) nodes.item(i);
            if (key.equals(entry.getAttribute("nodePath") + "/" + entry.getAttribute("property"))) {
                NodeList valueNodes = entry.getElementsByTagName("value");
                for (int j = 0; j < values.length; j++) {
                    valueNodes.item(j).setTextContent(values[j]);
                }
            }
        }
    }

    /**
     * Appends a one-value entry as the last child of the root element.
     */
    private static void addEntry(Document document, String nodePath, String property, String value) {
        Element entry = document.createElement("entry");
        entry.setAttribute("nodePath", nodePath);
        entry.setAttribute("property", property);
        entry.appendChild(document.createElement("value")).setTextContent(value);
        document.getDocumentElement().appendChild(entry);
    }
}
