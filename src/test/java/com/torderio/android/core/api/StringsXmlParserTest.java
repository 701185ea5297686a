/*
 * Checks that StringsXmlParser turns a strings resource stream into a list of Strings entries,
 * each stamped with the language code passed in. One test reads the strings.xml file shipped
 * beside StringsLoader. The other feeds hand-written XML to show that only string elements are
 * kept and that a root other than resources raises XmlPullParserException.
 */
package com.torderio.android.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torderio.android.chat.model.Strings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class StringsXmlParserTest {

    @Test
    public void parsesTheBundledStringsFileWithItsLanguageCode() throws Exception {
        // getResourceAsStream resolves the bare name relative to StringsLoader's package, so the
        // file must sit in that package's folder on the classpath.
        InputStream in = StringsLoader.class.getResourceAsStream("strings.xml");
        List<Strings> strings = StringsXmlParser.parse("en", in);

        Map<String, String> byKey = new HashMap<String, String>();
        for (Strings s : strings) {
            assertEquals("en", s.getCode());
            byKey.put(s.getKey(), s.getValue());
        }
        assertEquals("Welcome, %s", byKey.get("welcome"));
        assertEquals("Request error", byKey.get("request_error"));
        // Only a lower bound on the key count is checked, so adding strings to the bundled file
        // keeps this test passing.
        assertTrue(byKey.size() > 60);
    }

    @Test
    public void skipsOtherElementsAndRejectsAnotherRoot() throws Exception {
        String xml = "<resources><plurals name=\"p\"><item quantity=\"one\">x</item></plurals>"
                + "<string name=\"ok\">OK</string></resources>";
        // The plurals element and its item child are passed over, so only the one string element
        // comes back.
        List<Strings> strings = StringsXmlParser.parse("vi", new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(1, strings.size());
        assertEquals("ok", strings.get(0).getKey());
        assertEquals("OK", strings.get(0).getValue());

        // Reaching the AssertionError means parse returned normally; the catch takes only the
        // parser exception that a wrong root must raise.
        try {
            StringsXmlParser.parse("vi", new ByteArrayInputStream("<strings/>".getBytes("UTF-8")));
            throw new AssertionError("a document whose root is not resources must be refused");
        } catch (XmlPullParserException expected) {
        }
    }
}
