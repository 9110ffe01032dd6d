/*
 * Checks TextFilter's main-text extraction on a sample news page whose article sits between a
 * menu, a side list and a footer. The tests cover plain and rough text, fragments, level and
 * minimum-length settings, hints, anchors, descriptions and fragment equality. PAGE and TEXT are
 * shared with the example and filter tests.
 */
package it.jrc.htmlparser;

import static org.junit.Assert.*;

import java.util.HashSet;

import org.junit.Test;

public class TextFilterTest {
	static final String S1="The new harbour of the town opened on Monday after three years of building work, and the first ships came in at dawn.";
	static final String S2="Fishermen said the deeper basin lets larger boats land their catch safely even in the winter storms that hit the coast.";
	/**
	 * The line break and tab placed inside S1 check that extraction compresses white space back to
	 * single spaces.
	 */
	static final String ARTICLE="<div class=\"article\">\n<h1>New harbour opens</h1>\n<p>"+S1.replace("on Monday","on\n\tMonday")+"</p>\n<p>"+S2+"</p>\n</div>\n";
	static final String PAGE="<html><head><title>Harbour news</title></head><body>\n"
		+"<div id=\"menu\"><a href=\"/\">Home</a> <a href=\"/news\">News and weather of the town</a></div>\n"+ARTICLE
		+"<div id=\"side\"><ul><li>Weather</li><li>Tides</li><li>Ferries</li><li>Events</li><li>Markets</li><li>Jobs</li></ul></div>\n"
		+"<div id=\"footer\">Copyright 2026 Town Gazette</div>\n</body></html>";
	/**
	 * Expected main text: the heading followed by a full stop, then both sentences, all separated
	 * by single spaces.
	 */
	static final String TEXT="New harbour opens. "+S1+" "+S2;
	/**
	 * Expected rendering of the side list in rough text: the items joined by semicolons and ended
	 * with a full stop.
	 */
	static final String LIST="Weather; Tides; Ferries; Events; Markets; Jobs.";

	@Test
	public void extractsMainText() throws Exception {
		TextFilter filter=new TextFilter();
		assertThrows(Exception.class,() -> filter.getPlainText());
		filter.parse(new HTMLDocument(PAGE),null);
		// Plain text ends in a blank line; rough text adds the side list as a second block, and
		// neither includes the menu or the footer.
		assertEquals(TEXT+"\n\n",filter.getPlainText());
		assertEquals(TEXT+"\n\n"+LIST+"\n\n",filter.getRoughText());
		assertEquals(1,filter.getFragments().size());
		assertEquals(TEXT,filter.getFragments().get(0).getText());
		// A page with only a link and one short sentence is expected to fail with this fixed
		// message rather than return empty text.
		Exception e=assertThrows(Exception.class,() -> new TextFilter().parse(new HTMLDocument("<p><a href=\"/\">Home</a> Short.</p>"),null));
		assertEquals("no text found in html",e.getMessage());
	}
	@Test
	public void tunesExtraction() throws Exception {
		// little text beside its markup, so that the level sets the bar
		String page=PAGE.replace("<title>","<style>"+"/* padding */".repeat(300)+"</style><title>")
			.replaceAll("<li>.*</li>","<li>Weather and tides</li><li>Ferries and events</li><li>Markets and jobs</li><li>Boats and fishing</li>");
		TextFilter filter=new TextFilter();
		// Each call here, like the first call on a fresh filter below, returns 4; after these
		// settings, the lengthened list items reach the plain text.
		assertEquals(4,filter.setFilterLevel(51));
		assertEquals(4,filter.setFilterLevel(-1));
		filter.parse(new HTMLDocument(page),null);
		assertTrue(filter.getPlainText().contains("Weather"));
		TextFilter strict=new TextFilter();
		assertEquals(4,strict.setFilterLevel(50));
		strict.parse(new HTMLDocument(page),null);
		// Level 50 on the same page leaves only the article.
		assertEquals(TEXT+"\n\n",strict.getPlainText());
		TextFilter longer=new TextFilter();
		// A minimum text length of 40 keeps the short list items out of even the rough text.
		longer.setMinTextLen(40);
		longer.parse(new HTMLDocument(PAGE),null);
		assertEquals(TEXT+"\n\n",longer.getRoughText());
	}
	@Test
	public void followsHints() throws Exception {
		TextFilter filter=new TextFilter();
		// The value artic, part of the class article, is enough to drop the article block.
		filter.addHint("ignore","div","class","artic");
		filter.addHint("skip","div","id","side");
		filter.parseAllText(new HTMLDocument(PAGE),null);
		// With the article ignored, the side list and the footer remain, joined by a space.
		assertEquals(LIST+" Copyright 2026 Town Gazette",filter.getPlainText());
		filter=new TextFilter();
		filter.addHint("stop","div","id","side");
		filter.parseAllText(new HTMLDocument(PAGE),null);
		// A stop hint on the side div ends extraction there, leaving only the article.
		assertEquals(TEXT,filter.getPlainText());
		// the same filter on the next page
		filter.parse(new HTMLDocument(PAGE),null);
		// Nothing from the earlier page carries over, and parse keeps its own trailing blank line.
		assertEquals(TEXT+"\n\n",filter.getPlainText());
		filter=new TextFilter();
		filter.parseAllText(new HTMLDocument("<div style=\"display:none\">a</div><p style=\"visibility: hidden\">b</p><div class=\"social-bar\">c</div>"
			+"<div class=\"book\">d</div><p id=\"picbox_teaser\">e</p><p style=\"display:block; color:none\">shown</p>"),null);
		// Hidden styles and the social-bar, book and picbox_teaser class or id values drop their
		// blocks, while display:block with color:none is kept.
		assertEquals("shown",filter.getPlainText());
	}
	@Test
	public void extractsFromAnchor() throws Exception {
		String page="<html><body><a name=\"s1\"></a><p>"+S1+"</p><a name='s2'></a><p>"+S2+"</p><a name=\"s3\"></a><p>"+S1+"</p></body></html>";
		TextFilter filter=new TextFilter();
		filter.parse(new HTMLDocument(page),"s2");
		// Only the paragraph after anchor s2 is kept; the repeated S1 after s3 is not.
		assertEquals(S2+"\n\n",filter.getPlainText());
		filter=new TextFilter();
		filter.parseAllText(new HTMLDocument(page),"s1");
		assertEquals(S1,filter.getPlainText());
	}
	@Test
	public void allText() throws Exception {
		TextFilter filter=new TextFilter();
		filter.parseAllText(new HTMLDocument(PAGE),null);
		// parseAllText joins every kept block with single spaces and no trailing blank line,
		// adding the side list and footer but still not the menu.
		assertEquals(TEXT+" "+LIST+" Copyright 2026 Town Gazette",filter.getPlainText());
	}
	@Test
	public void describesText() throws Exception {
		TextFilter filter=new TextFilter();
		assertThrows(Exception.class,() -> filter.getDescription());
		// S1, S2 and the added sentence make 311 characters, over the 300 limit, so the
		// description stops after S2.
		filter.parse(new HTMLDocument(PAGE.replace("</p>\n</div>","</p>\n<p>The mayor thanked the workers and promised a market hall beside the quay.</p>\n</div>")),null);
		assertEquals(S1+" "+S2,filter.getDescription());
		// a first sentence over 300 characters is cut at a space
		TextFilter one=new TextFilter();
		one.parse(new HTMLDocument("<p>"+"harbour ".repeat(45)+"</p>"),null);
		// The 45 words trim to 359 characters with no sentence end; the last space at or before
		// index 299 is at 295, which leaves 37 words.
		assertEquals("harbour ".repeat(37).trim(),one.getDescription());
	}
	/** Fragments of a page.
	 * 
	 * @param page HTML text.
	 * @return Kept fragments.
	 */
	private static HashSet<TextFragment> fragments(String page) throws Exception {
		TextFilter filter=new TextFilter();
		filter.parse(new HTMLDocument(page),null);
		// Collecting into a HashSet makes the contains checks below rely on TextFragment's equals
		// and hashCode.
		return new HashSet<TextFragment>(filter.getFragments());
	}
	@Test
	public void comparesFragments() throws Exception {
		TextFragment fragment=fragments(PAGE).iterator().next();
		// one level deeper is the same fragment, two are not
		assertTrue(fragments(PAGE.replace(ARTICLE,"<div>"+ARTICLE+"</div>")).contains(fragment));
		assertFalse(fragments(PAGE.replace(ARTICLE,"<div><div>"+ARTICLE+"</div></div>")).contains(fragment));
		// struct index within 2
		assertEquals(fragment,new TextFragment(TEXT,0,2,4));
		assertNotEquals(fragment,new TextFragment(TEXT,0,3,4));
	}
	@Test
	public void keepsClusterBetweenKeptNeighbours() throws Exception {
		String middle="Boats in the harbour were decorated with flags.";
		TextFilter filter=new TextFilter();
		filter.parse(new HTMLDocument("<html><body><div class=\"para\">"+S1+" A crowd watched from the pier.</div><div class=\"para\">"+middle
			+"</div><div class=\"para\">"+S2+" The fleet can stay out longer.</div></body></html>"),null);
		// Each para div gives its own fragment, and the short middle one is kept in the plain text
		// because kept blocks surround it.
		assertEquals(3,filter.getFragments().size());
		assertTrue(filter.getPlainText().contains(middle));
	}
}
