package com.lorrorex.aem.connector.core.services.serialization.impl;

import com.lorrorex.aem.connector.core.services.serialization.WebXmlConversionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Default implementation of {@link WebXmlConversionService}. Builds the Crowdin Web XML {@code <content>} document,
 * parses it back into the intermediate entry XML ({@link #fromWebXml}).
 * The transformation is purely structural and stateless.
 */
@Component(service = WebXmlConversionService.class)
public class WebXmlConversionServiceImpl implements WebXmlConversionService {

    private static final String CDATA_TERMINATOR = "]]>";
    // Suffix of the string id of a multi-value property, e.g. `body_text[1]`
    private static final String MULTI_VALUE_INDEX_FORMAT = "[%d]";
    // XXE hardening for untrusted response XML
    private static final String FEATURE_DISALLOW_DOCTYPE =
        "http://apache.org/xml/features/disallow-doctype-decl";
    // Crowdin Web XML string ids form `<sourcePath>/<nodePath>/<property>`
    private static final char PATH_SEPARATOR = '/';
    private static final Pattern TRAILING_VALUE_INDEX = Pattern.compile("^(.*)\\[(\\d+)]$");

    private static final String GROUP_KEY_SEPARATOR = "\u0000";

    private final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

    @Override
    public String toWebXml(Document intermediateDocument, String previewHtml) {
        if (intermediateDocument == null) {
            throw new IllegalArgumentException("Intermediate document must not be null");
        }
        Element root = intermediateDocument.getDocumentElement();
        if (root == null) {
            throw new IllegalArgumentException("Intermediate document has no root element");
        }

        String sourcePath = root.getAttribute("sourcePath");
        String contentType = root.getAttribute("contentType");

        try {
            StringWriter buffer = new StringWriter();
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(buffer);
            writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
            writer.writeStartElement("content");
            writeAttributeIfPresent(writer,
                "sourcePath", sourcePath);
            writeAttributeIfPresent(writer,
                "contentType", contentType);
            writePageHtml(writer, previewHtml);
            for (Element entry : directChildren(root, "entry")) {
                writeStringsForEntry(writer, sourcePath, entry);
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
            return buffer.toString();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Failed to build Web XML document", e);
        }
    }

    @Override
    public Document fromWebXml(InputStream webXml, String targetLanguage) {
        if (webXml == null) {
            throw new IllegalArgumentException("Web XML input stream must not be null");
        }
        try {
            Document source = parseSecurely(webXml);
            Element root = source.getDocumentElement();
            if (root == null || !"content".equals(root.getNodeName())) {
                throw new IllegalArgumentException("Unexpected Web XML root element");
            }
            String sourcePath = root.getAttribute("sourcePath");
            if (StringUtils.isBlank(sourcePath)) {
                throw new IllegalArgumentException("Web XML is missing the sourcePath attribute");
            }

            Document document = newIntermediateDocument();
            Element contentRoot = document.createElement(
                "page-content");
            contentRoot.setAttribute("sourcePath", sourcePath);
            String contentType = root.getAttribute("contentType");
            if (StringUtils.isNotBlank(contentType)) {
                contentRoot.setAttribute("contentType", contentType);
            }
            if (StringUtils.isNotBlank(targetLanguage)) {
                contentRoot.setAttribute(
                    "targetLanguage", targetLanguage);
            }
            document.appendChild(contentRoot);

            String idPrefix = sourcePath + PATH_SEPARATOR;
            Map<String, EntryValues> grouped = new LinkedHashMap<>();
            for (Element string : directChildren(root, "string")) {
                // Skip strings marked as not translatable
                if ("false".equals(
                    string.getAttribute("translatable"))) {
                    continue;
                }
                IdParts parts = parseId(string.getAttribute("id"), idPrefix);
                grouped.computeIfAbsent(parts.getNodePath() + GROUP_KEY_SEPARATOR + parts.getProperty(),
                        key -> new EntryValues(parts.getNodePath(), parts.getProperty()))
                    .add(parts.getIndex(), string.getTextContent());
            }
            grouped.values().forEach(entry -> contentRoot.appendChild(entry.toElement(document)));
            return document;
        } catch (ParserConfigurationException | IOException | SAXException e) {
            throw new IllegalStateException("Failed to parse Web XML document", e);
        }
    }

    private static IdParts parseId(String id, String idPrefix) {
        if (StringUtils.isBlank(id) || !id.startsWith(idPrefix)) {
            throw new IllegalArgumentException(
                "Web XML string id is not rooted at sourcePath: " + id);
        }
        String remainder = id.substring(idPrefix.length());
        int index = 0;
        Matcher matcher = TRAILING_VALUE_INDEX.matcher(remainder);
        if (matcher.matches()) {
            remainder = matcher.group(1);
            index = Integer.parseInt(matcher.group(2));
        }
        int lastSlash = remainder.lastIndexOf(PATH_SEPARATOR);
        String nodePath = lastSlash < 0 ? "" : remainder.substring(0, lastSlash);
        String property = remainder.substring(lastSlash + 1);
        return new IdParts(nodePath, property, index);
    }

    private static Document newIntermediateDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.newDocument();
    }

    public static Document parseSecurely(InputStream inputStream)
        throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        // Forbid DOCTYPEs and entity expansion (XXE).
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature(FEATURE_DISALLOW_DOCTYPE, true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(inputStream);
    }

    private static void writeStringsForEntry(XMLStreamWriter writer, String sourcePath, Element entry)
        throws XMLStreamException {
        String nodePath = entry.getAttribute("nodePath");
        String property = entry.getAttribute("property");
        if (StringUtils.isBlank(property)) {
            return;
        }
        String context = trimmedAttr(entry, "crowdinContext");
        String maxLength = trimmedAttr(entry, "crowdinMaxLength");

        List<String> values = directChildValues(entry);
        for (int index = 0; index < values.size(); index++) {
            writer.writeStartElement("string");
            writer.writeAttribute("id",
                buildId(sourcePath, nodePath, property, index, values.size()));
            writeAttributeIfPresent(writer,
                "crowdinContext", context);
            writeAttributeIfPresent(writer,
                "crowdinMaxLength", maxLength);
            writer.writeCharacters(values.get(index));
            writer.writeEndElement();
        }
    }

    static String buildId(String sourcePath, String nodePath, String property, int index, int valueCount) {
        StringBuilder id = new StringBuilder(StringUtils.defaultString(sourcePath));
        if (StringUtils.isNotBlank(nodePath)) {
            id.append(PATH_SEPARATOR).append(nodePath);
        }
        id.append(PATH_SEPARATOR).append(property);
        if (valueCount > 1) {
            id.append(String.format(MULTI_VALUE_INDEX_FORMAT, index));
        }
        return id.toString();
    }

    private static void writePageHtml(XMLStreamWriter writer, String previewHtml) throws XMLStreamException {
        if (previewHtml == null) {
            return;
        }
        writer.writeStartElement("page_html");
        writer.writeAttribute(
            "context", "yes");

        // Split on the CDATA terminator so text containing `]]>` stays lossless.
        String[] segments = previewHtml.split(Pattern.quote(CDATA_TERMINATOR), -1);
        for (int i = 0; i < segments.length; i++) {
            writer.writeCData(segments[i]);
            if (i < segments.length - 1) {
                writer.writeCharacters(CDATA_TERMINATOR);
            }
        }
        writer.writeEndElement();
    }

    private static void writeAttributeIfPresent(XMLStreamWriter writer, String name, String value)
        throws XMLStreamException {
        if (StringUtils.isNotBlank(value)) {
            writer.writeAttribute(name, value);
        }
    }

    private static String trimmedAttr(Element element, String name) {
        return StringUtils.trimToNull(element.getAttribute(name));
    }

    // Direct children by tag name only (nested tags in descendants are not matched).
    private static List<Element> directChildren(Element root, String tagName) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getParentNode() == root) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static List<String> directChildValues(Element entry) {
        List<String> values = new ArrayList<>();
        NodeList nodes = entry.getElementsByTagName("value");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getParentNode() == entry) {
                values.add(node.getTextContent());
            }
        }
        return values;
    }

    private static final class IdParts {
        private final String nodePath;
        private final String property;
        private final int index;

        private IdParts(String nodePath, String property, int index) {
            this.nodePath = nodePath;
            this.property = property;
            this.index = index;
        }

        private String getNodePath() {
            return nodePath;
        }

        private String getProperty() {
            return property;
        }

        private int getIndex() {
            return index;
        }
    }

    private static final class IndexedValue {
        private final int index;
        private final String value;

        private IndexedValue(int index, String value) {
            this.index = index;
            this.value = value;
        }
    }

    private static final class EntryValues {
        private final String nodePath;
        private final String property;
        private final List<IndexedValue> values = new ArrayList<>();

        private EntryValues(String nodePath, String property) {
            this.nodePath = nodePath;
            this.property = property;
        }

        private void add(int index, String value) {
            values.add(new IndexedValue(index, value));
        }

        private Element toElement(Document document) {
            Element entry = document.createElement("entry");
            entry.setAttribute("nodePath", nodePath);
            entry.setAttribute("property", property);
            values.stream()
                .sorted(Comparator.comparingInt(v -> v.index)) // restore multivalue order
                .forEach(indexed -> {
                    Element valueElement = document.createElement(
                        "value");
                    valueElement.setTextContent(indexed.value);
                    entry.appendChild(valueElement);
                });
            return entry;
        }
    }
}
