/*
 * Parses the XLIFF through WebXmlConversionServiceImpl.parseSecurely and checks the file's
 * declared languages. It then builds a new DOM whose root element is named after the datatype,
 * with one entry per distinct unit id once the index is removed. Each entry carries nodePath and
 * property attributes and one value child per collected text, in ascending index order. Entries
 * follow the order in which their id first appears. Parse failures become IllegalStateException. A
 * file with no datatype, or with a mismatched language, becomes IllegalArgumentException.
 */
package com.lorrorex.aem.connector.core.services.impl;

import com.lorrorex.aem.connector.core.services.XliffConversionService;
import com.lorrorex.aem.connector.core.services.serialization.impl.WebXmlConversionServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of {@link XliffConversionService}. Reads the first {@code file} of an XLIFF 1.2 document:
 * {@code original} is the source path, {@code datatype} the intermediate root element, and each
 * {@code trans-unit} id is {@code nodePath/property}, ending in {@code [i]} for item i of a multi-value property.
 */
@Component(service = XliffConversionService.class)
public class XliffConversionServiceImpl implements XliffConversionService {

    /**
     * Splits a trailing bracketed index off a unit id: props/title[2] gives props/title and 2. An
     * id without such an index keeps index 0.
     */
    private static final Pattern TRAILING_VALUE_INDEX = Pattern.compile("^(.*)\\[(\\d+)]$");

    @Override
    public Document convertXLIFFStreamToXMLDocument(InputStream xliff, String sourceLanguage, String targetLanguage) {
        try {
            // firstElement searches all descendants in document order, in any namespace, so the
            // first file element anywhere in the tree is taken.
            Element file = firstElement(WebXmlConversionServiceImpl.parseSecurely(xliff).getDocumentElement(), "file");
            if (file == null || StringUtils.isBlank(file.getAttribute("datatype"))) {
                throw new IllegalArgumentException("XLIFF has no file with a datatype");
            }
            // A blank or absent language attribute passes. Only a present value that differs
            // fails, and the comparison ignores case, so EN matches en.
            checkLanguage(file, "source-language", sourceLanguage);
            checkLanguage(file, "target-language", targetLanguage);

            // Values are grouped by id without its index and put back in index order.
            Map<String, TreeMap<Integer, String>> grouped = new LinkedHashMap<>();
            NodeList units = file.getElementsByTagNameNS("*", "trans-unit");
            for (int i = 0; i < units.getLength(); i++) {
                Element unit = (Element) units.item(i);
                String id = unit.getAttribute("id");
                int index = 0;
                Matcher matcher = TRAILING_VALUE_INDEX.matcher(id);
                if (matcher.matches()) {
                    id = matcher.group(1);
                    index = Integer.parseInt(matcher.group(2));
                }
                // Prefers the target text, falls back to the source text, and uses empty text when
                // a unit has neither. Both searches cover all descendants of the unit.
                Element text = firstElement(unit, "target");
                text = text != null ? text : firstElement(unit, "source");
                // Units that share both id and index overwrite each other, so the last one in the
                // document wins.
                grouped.computeIfAbsent(id, key -> new TreeMap<>()).put(index, text == null ? "" : text.getTextContent());
            }

            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(file.getAttribute("datatype"));
            root.setAttribute("sourcePath", file.getAttribute("original"));
            root.setAttribute("targetLanguage", targetLanguage);
            document.appendChild(root);
            grouped.forEach((id, values) -> {
                Element entry = document.createElement("entry");
                // For jcr:content/par/text the entry gets nodePath jcr:content/par and property
                // text. An id without a slash, such as title, gets an empty nodePath and property
                // title, because a slash is prefixed before taking what follows the last one.
                entry.setAttribute("nodePath", id.contains("/") ? StringUtils.substringBeforeLast(id, "/") : "");
                entry.setAttribute("property", StringUtils.substringAfterLast("/" + id, "/"));
                // appendChild returns the new value element, whose text is then set. Indexes 0, 2
                // and 5 give three value elements in that order, and no gaps are filled.
                values.values().forEach(value -> entry.appendChild(document.createElement("value"))
                    .setTextContent(value));
                root.appendChild(entry);
            });
            return document;
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // The checked parser and setup exceptions are wrapped unchecked, because the interface
            // method declares none.
            throw new IllegalStateException("Failed to parse XLIFF document", e);
        }
    }

    private static void checkLanguage(Element file, String attribute, String expected) {
        String actual = file.getAttribute(attribute);
        if (StringUtils.isNotBlank(actual) && !actual.equalsIgnoreCase(expected)) {
            throw new IllegalArgumentException("XLIFF " + attribute + " is " + actual + ", expected " + expected);
        }
    }

    private static Element firstElement(Element parent, String localName) {
        NodeList elements = parent.getElementsByTagNameNS("*", localName);
        return elements.getLength() == 0 ? null : (Element) elements.item(0);
    }
}
