package com.valbevia.rssparser;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed RSS channel: its title, link and description, and its items in document order.
 */
public class RssFeed {

	String title;
	String link;
	String description;
	final List<Item> items = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public List<Item> getItems() {
		return items;
	}

	public static class Item {
		String title;
		String link;
		String description;
		String pubDate;

		public String getTitle() {
			return title;
		}

		public String getLink() {
			return link;
		}

		public String getDescription() {
			return description;
		}

		public String getPubDate() {
			return pubDate;
		}
	}
}
