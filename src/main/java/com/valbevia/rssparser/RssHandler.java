package com.valbevia.rssparser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds an RssFeed. Text of title, link, description and pubDate goes to the
 * current item inside an item element, else to the channel.
 */
public class RssHandler extends DefaultHandler {

	private final RssFeed feed = new RssFeed();
	private RssFeed.Item item;
	private StringBuilder text;

	public RssFeed getResult() {
		return feed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = name(localName, qName);
		if ("item".equals(name)) {
			item = new RssFeed.Item();
		}
		text = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = name(localName, qName);
		String value = text == null ? null : text.toString().trim();
		text = null;
		if ("item".equals(name)) {
			if (item != null) {
				feed.items.add(item);
			}
			item = null;
		} else if (item != null) {
			if ("title".equals(name)) {
				item.title = value;
			} else if ("link".equals(name)) {
				item.link = value;
			} else if ("description".equals(name)) {
				item.description = value;
			} else if ("pubDate".equals(name)) {
				item.pubDate = value;
			}
		} else {
			// The first of each wins, so a channel image's title and link do not replace the
			// channel's own.
			if ("title".equals(name) && feed.title == null) {
				feed.title = value;
			} else if ("link".equals(name) && feed.link == null) {
				feed.link = value;
			} else if ("description".equals(name) && feed.description == null) {
				feed.description = value;
			}
		}
	}

	private static String name(String localName, String qName) {
		return localName == null || localName.isEmpty() ? qName : localName;
	}
}
