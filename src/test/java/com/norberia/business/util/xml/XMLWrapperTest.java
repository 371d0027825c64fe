/*
 * Checks the XML wrapper's path lookups, in-place edits, sub-documents, file reading and XSLT
 * transforms against one small library document. Lookups that find nothing throw
 * XMLWrapperException, while hasNode and removeDocumentSubset report absence by returning false.
 * Output is compared through body, which also checks that toString begins with a UTF-8 XML
 * declaration.
 */
package com.norberia.business.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLWrapperTest {
    private static final String LIBRARY =
            "<library><book id=\"1\" lang=\"en\"><title>Emma</title></book>"
            + "<book id=\"2\"><title>Ulysses</title></book><shelf/></library>";

    @Test
    void looksUpNodesAndAttributes() throws Exception {
        XMLWrapper xml = new XMLWrapper(LIBRARY);
        assertEquals("Emma", xml.getNodeTextValue("/library/book/title"));
        // The index picks among several matches counting from zero, so index 1 of //title is the
        // second title, and index 2 is past the end and throws.
        assertEquals("Ulysses", xml.getNodeTextValue("//title", 1));
        assertEquals("2", xml.getNodeAttributeValue("/library/book[2]", "id"));
        assertEquals("en", xml.getAttributesHash("/library/book").get("lang"));
        // For /library the test expects three nodes, the two books and shelf; naming an attribute
        // keeps only the one book carrying lang, and author matches none and throws.
        assertEquals(3, xml.getNodeList("/library").size());
        assertEquals(1, xml.getNodeList("/library", "lang").size());
        assertTrue(xml.hasNode("/library/shelf"));
        assertFalse(xml.hasNode("/library/desk"));
    }

    @Test
    void missingNodesAndAttributesAreErrors() throws Exception {
        XMLWrapper xml = new XMLWrapper(LIBRARY);
        // Asking for an attribute the node lacks throws, as does parsing a malformed or empty
        // document.
        assertThrows(XMLWrapperException.class, () -> xml.getNodeAttributeValue("/library/book[2]", "lang"));
        assertThrows(XMLWrapperException.class, () -> xml.getNodeTextValue("//title", 2));
        assertThrows(XMLWrapperException.class, () -> xml.getSingleNode("/library/desk"));
        assertThrows(XMLWrapperException.class, () -> xml.getNodeList("/library", "author"));
        assertThrows(XMLWrapperException.class, () -> new XMLWrapper("<unclosed>"));
        assertThrows(XMLWrapperException.class, () -> new XMLWrapper(""));
    }

    @Test
    void editsAndSubDocuments() throws Exception {
        XMLWrapper xml = new XMLWrapper(new StringBuffer(LIBRARY));
        xml.setNodeTextValue("/library/shelf", "top");
        // The added document lands inside shelf after its text, and the expected output writes it
        // self-closed with a space before the slash.
        assertTrue(xml.addXMLWrapperDocument("/library/shelf", new XMLWrapper("<book id=\"3\"/>")));
        // book[1] uses path indexing from one, unlike the zero-based index passed to
        // getNodeTextValue, so it removes Emma.
        assertTrue(xml.removeDocumentSubset("/library/book[1]"));
        assertFalse(xml.removeDocumentSubset("/library/desk"));
        assertEquals("<library><book id=\"2\"><title>Ulysses</title></book><shelf>top<book id=\"3\" /></shelf></library>",
                body(xml));

        // With book[1] removed, the first remaining book is id 2.
        XMLWrapper book = xml.getDocumentSubsetXMLWrapper("/library/book");
        assertEquals("<book id=\"2\"><title>Ulysses</title></book>", body(book));
        // the sub-document is a copy
        book.setNodeTextValue("/book/title", "!");
        assertEquals("!", book.getNodeTextValue("/book/title"));
        assertEquals("Ulysses", xml.getNodeTextValue("/library/book/title"));
    }

    @Test
    void readsFilesAndTransforms(@TempDir Path dir) throws Exception {
        File source = dir.resolve("library.xml").toFile();
        Files.writeString(source.toPath(), LIBRARY);
        File stylesheet = dir.resolve("titles.xsl").toFile();
        Files.writeString(stylesheet.toPath(),
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\"><titles><xsl:for-each select=\"//title\">"
                + "<t><xsl:value-of select=\".\"/></t></xsl:for-each></titles></xsl:template>"
                + "</xsl:stylesheet>");

        XMLWrapper xml = new XMLWrapper(source);
        // A document read from a file serialises the same as one parsed from the same string.
        assertEquals(body(new XMLWrapper(LIBRARY)), body(xml));
        // The stylesheet is passed by path, and its output wraps every title in a t element in
        // document order.
        XMLWrapper titles = xml.getTransformed(stylesheet.getPath());
        assertEquals("<titles><t>Emma</t><t>Ulysses</t></titles>", body(titles));

        // Overwriting the file with unclosed XML shows that the file constructor also throws on
        // bad content.
        Files.writeString(source.toPath(), "<library>");
        assertThrows(XMLWrapperException.class, () -> new XMLWrapper(source));
    }

    /** toString without the XML declaration. */
    private static String body(XMLWrapper xml) {
        String text = xml.toString();
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), text);
        // Drops everything up to the end of the declaration and trims the whitespace between it
        // and the root element.
        return text.substring(text.indexOf("?>") + 2).trim();
    }
}
