/*
 * Parses an RSS document with a SAX parser driven by RssHandler, taking a stream, a string or a
 * URL. The string and URL forms both reduce to the stream form. A factory configuration failure is
 * rethrown as a SAXException with no message, so callers handle only IOException and SAXException.
 */
package com.valbevia.rssparser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {

	public static RssFeed read(InputStream is) throws IOException,
			SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			final XMLReader reader = parser.getXMLReader();

			RssHandler rh = new RssHandler();

			InputSource input = new InputSource(is);

			reader.setContentHandler(rh);
			// External entities resolve to empty content instead of being fetched
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			reader.parse(input);

			// The handler's result is read only after parse has consumed the whole input.
			return rh.getResult();
		} catch (ParserConfigurationException e) {
			throw new SAXException();
		}
	}

	public static RssFeed read(String xml) throws IOException,
			SAXException {
		// getBytes uses the platform default charset, so characters it cannot encode are altered
		// before parsing.
		byte[] bytes = xml.getBytes();
		InputStream bs = new ByteArrayInputStream(bytes);
		return read(bs);
	}

	public static RssFeed read(final URL url) throws IOException,
			SAXException {
		// try-with-resources closes the connection stream even when parsing throws.
		try (InputStream is = url.openStream()) {
			return read(is);
		}
	}
}
