/*
 * Turns a resources XML document into a list of Strings records, one for each string element
 * directly under the root, each stamped with the given language code. parse drives an
 * XmlPullParser with namespaces turned off and requires the first tag to be resources. It then
 * walks the root's children: a string element gives a key from its name attribute and its text as
 * the value, while skip passes over any other element with all its nested content. The stream is
 * closed when parse finishes or fails.
 */
package com.torderio.android.core.api;

import android.util.Xml;

import com.torderio.android.chat.model.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StringsXmlParser {
   
    /**
     * A null namespace passed to require means the namespace is not checked.
     */
    private static final String NAMESPACE = null;
    
    /**
     * Parses strings xml. 
     * 
     * @param languageCode
     *          The language code to set on each parsed string.
     *          
     * @param in
     *          The input stream of xml document.
     *          
     * @return  A list of all strings extracted from xml and with associated language code.
     * 
     * @throws XmlPullParserException
     *          If an error occurs while parsing.
     *          
     * @throws IOException
     *          If an I/O or network error occurs while reading. 
     * 
     */
    public static List<Strings> parse(String languageCode, InputStream in) 
    		throws XmlPullParserException, IOException {
    	try {
    		
    		XmlPullParser parser = Xml.newPullParser();
    		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    		
    		// A null encoding lets the parser detect the encoding from the document itself.
    		parser.setInput(in, null);
    		
    		// nextTag moves past the prolog and whitespace to the first start tag, and any other
    		// text before that tag throws XmlPullParserException.
    		parser.nextTag();
    		
    		List<Strings> strings = new ArrayList<Strings>();
		    parser.require(XmlPullParser.START_TAG, NAMESPACE, "resources");
		    
		    // The loop stops at the first end tag at this level, which is </resources>, because
		    // each child is consumed up to its own end tag.
		    while (parser.next() != XmlPullParser.END_TAG)
		    {
		        if (parser.getEventType() != XmlPullParser.START_TAG)
		            continue;
		        String name = parser.getName();
		        if (name.equals("string"))
		        {
		            parser.require(XmlPullParser.START_TAG, null, "string");
		            // A string element without a name attribute gets a null key.
		            String key = parser.getAttributeValue(null, "name");
		            String value = "";
		            
		            // An empty element such as <string name="a"/> goes straight to END_TAG and
		            // keeps the empty value. Text followed by a child tag, as in <string>Hi
		            // <b>x</b></string>, stops nextTag on <b>, and the require below then throws.
		            if (parser.next() == XmlPullParser.TEXT) {
		                value = parser.getText();
		                parser.nextTag();
		            }
		            
		            parser.require(XmlPullParser.END_TAG, null, "string");
		            
		            Strings string = new Strings();
		            string.setKey(key);
		            string.setValue(value);
		            string.setCode(languageCode);
		            
		            strings.add(string);
		        }
		        else
		        {
		            skip(parser);
		        }
		    }

		    return strings;
    		
    	} finally {
    		
    		// The caller's stream is closed here even when parsing throws, so it cannot be read
    		// again afterwards.
    		in.close();
    		
    	}
    }
    
    private static List<Strings> parseStrings(String code, XmlPullParser parser) 
    		throws XmlPullParserException, IOException {
    	List<Strings> strings = new ArrayList<Strings>();
	    parser.require(XmlPullParser.START_TAG, NAMESPACE, "resources");
	    
	    while (parser.next() != XmlPullParser.END_TAG)
	    {
	        if (parser.getEventType() != XmlPullParser.START_TAG)
	            continue;
	        String name = parser.getName();
	        if (name.equals("string"))
	        {
	            parser.require(XmlPullParser.START_TAG, null, "string");
	            String key = parser.getAttributeValue(null, "name");
	            String value = "";
	            
	            if (parser.next() == XmlPullParser.TEXT) {
	                value = parser.getText();
	                parser.nextTag();
	            }
	            
	            parser.require(XmlPullParser.END_TAG, null, "string");
	            
	            Strings string = new Strings();
	            string.setKey(key);
	            string.setValue(value);
	            string.setCode(code);
	            
	            strings.add(string);
	        }
	        else
	        {
	            skip(parser);
	        }
	    }

	    return strings;
	}

   private static Strings parseString(String code, XmlPullParser parser) 
    		throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, "string");
        String key = parser.getAttributeValue(null, "name");
        String value = "";
        
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        }
        
        parser.require(XmlPullParser.END_TAG, null, "string");
        
        Strings string = new Strings();
        string.setKey(key);
        string.setValue(value);
        string.setCode(code);
        
        return string;
	}
	
	private static String readText(XmlPullParser parser) 
			throws IOException, XmlPullParserException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
    private static void skip(XmlPullParser parser) 
    		throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    // skip counts depth from the current start tag. For <a><b/></a> the depth goes 1, 2, 1, 0
	    // and stops on </a>, which leaves the parser on that end tag so the caller's next() moves
	    // past it.
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
		        case XmlPullParser.END_TAG:
		            depth--;
		            break;
		        case XmlPullParser.START_TAG:
		            depth++;
		            break;
		        default:
		        	break;
	        }
	    }
	}
}
