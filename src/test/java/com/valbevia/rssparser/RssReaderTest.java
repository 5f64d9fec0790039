/*
 * Parses a small RSS 2.0 document with RssReader, once from a string and once from a temporary
 * file's URL, and checks channel fields, item fields and the item count. The channel holds an
 * image block with its own title and link, so the channel assertions also show those do not
 * overwrite the channel's own values. A truncated document must raise SAXException.
 */
package com.valbevia.rssparser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

    /**
     * The DOCTYPE declares an external entity naming a local file and the first item's title uses
     * it; the test expects that title to read just "First", so the entity contributes no text.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<!DOCTYPE rss [<!ENTITY secret SYSTEM \"file:///etc/hostname\">]>"
            + "<rss version=\"2.0\"><channel><title>Page news</title><link>https://m.facebook.com/page</link>"
            + "<description>Latest posts</description><image><title>Logo</title><link>https://x/logo</link></image>"
            + "<item><title>First &secret;</title><link>https://m.facebook.com/story/1</link>"
            + "<description>Hello</description><pubDate>Mon, 17 Jul 2017 10:00:00 GMT</pubDate></item>"
            + "<item><title>Second</title></item></channel></rss>";

    @Test
    public void readsChannelAndItemsWithExternalEntitiesResolvingToNothing() throws Exception {
        RssFeed feed = RssReader.read(FEED);

        assertEquals("Page news", feed.getTitle());
        assertEquals("https://m.facebook.com/page", feed.getLink());
        assertEquals("Latest posts", feed.getDescription());
        // The second item has only a title; missing link, description and date still leave it in
        // the list.
        assertEquals(2, feed.getItems().size());
        RssFeed.Item first = feed.getItems().get(0);
        assertEquals("First", first.getTitle());
        assertEquals("https://m.facebook.com/story/1", first.getLink());
        assertEquals("Hello", first.getDescription());
        assertEquals("Mon, 17 Jul 2017 10:00:00 GMT", first.getPubDate());
        assertEquals("Second", feed.getItems().get(1).getTitle());

        // The same bytes written to a temp file exercise the URL overload of read, which must give
        // the same two items.
        File file = File.createTempFile("feed", ".xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(FEED.getBytes("UTF-8"));
        }
        assertEquals(2, RssReader.read(file.toURI().toURL()).getItems().size());
    }

    @Test
    public void malformedDocumentThrows() throws Exception {
        try {
            RssReader.read("<rss><channel><title>Cut</channel>");
            // fail() runs only if read returns, so the test passes only when SAXException is
            // thrown.
            fail();
        } catch (SAXException expected) {
        }
    }
}
