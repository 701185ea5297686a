package com.torderio.android.chat.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the string values of a map XML document.
 */
public final class PlistParser {

	/**
	 * Passed to require so that the namespace is not checked, which fits with namespace processing
	 * being turned off.
	 */
	private static final String NO_NAMESPACE = null;

	/**
	 * Reads the string values of the map document in the stream and closes the stream.
	 */
	private static List<String> readStrings(InputStream input) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser work out the encoding from the document itself.
			parser.setInput(input, null);
			// Skips the prolog and whitespace to reach the root tag, which the require below
			// insists is map.
			parser.nextTag();

			List<String> items = new ArrayList<String>();

			parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "map");
			// Nested elements are consumed in full by the branches, so the first END_TAG seen here
			// is the closing map tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Collects string elements and skips any other element
				if (name.equals("string")) {
					parser.require(XmlPullParser.START_TAG, null, "string");
					String value = "";
					// An empty element such as <string/> gives END_TAG here, so its value stays
					// "".
					if (parser.next() == XmlPullParser.TEXT) {
						value = parser.getText();
						// Moves to the closing string tag; an element inside string makes the
						// require below throw.
						parser.nextTag();
					}
					parser.require(XmlPullParser.END_TAG, null, "string");
					items.add(value);
				}  else {
					skipElement(parser);
				}
			}

			return items;

		} finally {
			// The stream is closed whether parsing returns or throws.
			input.close();
		}
	}

	/**
	 * Reads the string values of the map element the parser is positioned on.
	 */
	private static List<String> readStringMap(XmlPullParser parser) throws XmlPullParserException, IOException {

		List<String> items = new ArrayList<String>();

		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "map");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Collects string elements and skips any other element
			if (name.equals("string")) {
				parser.require(XmlPullParser.START_TAG, null, "string");
				String value = "";
				if (parser.next() == XmlPullParser.TEXT) {
					value = parser.getText();
					parser.nextTag();
				}
				parser.require(XmlPullParser.END_TAG, null, "string");
				items.add(value);

			} else {
				skipElement(parser);
			}
		}

		return items;
	}


	/**
	 * Reads the text of a string element.
	 */
	private static String readString(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "string");
		String value = "";
		if (parser.next() == XmlPullParser.TEXT) {
			value = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, "string");
		return value;
	}

	/**
	 * For the text tag found it extracts the value
	 */
	private static String readTextValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = "";
		// Tries to look for value, if found fetches the value and moves onto the next tag
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}
		return text;
	}

	/**
	 * Consumes the current element and all its children, leaving the parser on the matching
	 * END_TAG. It must be called on a START_TAG.
	 */
	private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts open tags. For example, <a><b/></a> moves depth through 1, 2, 1, 0.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
