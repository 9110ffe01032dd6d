/*
 * Checks four HTML filter classes on small parsed pages: plain conversion to XHTML, highlighting
 * of extracted text, a stored copy with rewritten resource links, cleaning for ingestion and a
 * reduced skeleton. Each test builds an HTMLDocument from a literal string and compares the
 * filter's string output, either exactly or by the fragments it must or must not contain.
 */
package it.jrc.htmlparser;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

public class FiltersTest {
	@Test
	public void turnsToXHTML(){
		String html="<html><body><p class=\"a&b\">One<br>two &amp; <img src=\"x.png\"> <input checked></p></body></html>";
		// Void elements gain end tags, the raw & in the class value is escaped again as &amp;, and
		// the valueless checked attribute is written as checked="true".
		assertEquals("<html><body><p class=\"a&amp;b\">One<br></br>two &amp; <img src=\"x.png\"></img> <input checked=\"true\"></input></p></body></html>",
			new XHTMLFilter().xhtml(new HTMLDocument(html)));
	}
	@Test
	public void highlightsText() throws Exception {
		// The hidden paragraph and the short note are expected unchanged: only the first div's
		// text, the extracted plain text, gets wrapped in the yellow span.
		String hidden="<p style=\"display:none\">Subscribe to our newsletter for the daily news</p>";
		HTMLDocument doc=new HTMLDocument("<html><body><div>"+TextFilterTest.S1+"</div>"+hidden+"<p>Short note</p></body></html>");
		TextFilter filter=new TextFilter();
		filter.parse(doc,null);
		assertEquals("<html><body><div><span style=\"background-color:#FFFF00;border:none\">"+TextFilterTest.S1+"</span></div>"+hidden+"<p>Short note</p></body></html>",
			new XHTMLFilter().highlight(doc,filter.getPlainText()));
	}
	@Test
	public void storesCopy() throws Exception {
		String html="<html><head><link rel=\"stylesheet\" href=\"/css/site.css\"><link rel=\"icon\" href=\"/favicon.ico\"></head>"
			+"<body><img src=\"http://example.org/pics/Boat.jpg\"></body></html>";
		DBHTMLFilter filter=new DBHTMLFilter();
		// The resource base and source name together give the /store/gazette/ prefix expected in
		// the rewritten links.
		filter.setResourceBase("/store/");
		filter.setSource("gazette");
		filter.parse(new HTMLDocument(html));
		String xhtml=filter.xhtml();
		// The stylesheet link is rewritten to the store path, while the icon link keeps its
		// original href.
		assertTrue(xhtml.contains(" href=\"/store/gazette/site.css\""));
		assertTrue(xhtml.contains(" href=\"/favicon.ico\""));
		// The stored image name is lower-cased: Boat.jpg becomes boat.jpg.
		assertTrue(xhtml.endsWith("<body><img src=\"/store/gazette/boat.jpg\"></img></body></html>"));
		HashMap<String,String> links=new HashMap<String,String>();
		links.put("/css/site.css","gazette/site.css");
		links.put("http://example.org/pics/Boat.jpg","gazette/boat.jpg");
		// Each original link, as written, maps to its stored path relative to the base; the
		// untouched icon link is absent.
		assertEquals(links,filter.resourceLinks());
	}
	@Test
	public void cleansForIngestion(){
		// When the page has its own content-type meta, the expected replacement keeps a double
		// space after the tag name; when it has none (last assertion), the added meta has one
		// space.
		String meta="<meta  http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />";
		String html="<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><link href=\"s.css\"></head>"
			+"<body><select><option>x</select><noscript>n</noscript><iframe></iframe><applet></applet><object></object><embed><map></map>"
			+"<a href=\"/x\">link</a><a name=\"top\">Top</a><img src=\"a.png\" onclick=\"zoom()\" alt=\"Map\"></body></html>";
		String xhtml=new IngestorHTMLFilter().xhtml(new HTMLDocument(html));
		// select, noscript, iframe, applet, object, embed and map are dropped, and so is the
		// anchor with an href, text and all; the named anchor stays.
		assertTrue(xhtml.startsWith("<html><head>"+meta+"<link href=\"s.css\"></link></head><body><a name=\"top\">Top</a><img "));
		assertTrue(xhtml.contains(" src=\"a.png\"") && xhtml.contains(" alt=\"Map\""));
		// The event handler attribute is dropped while src and alt are kept.
		assertFalse(xhtml.contains("onclick"));
		assertEquals("<html><head><title>t</title>"+meta.replace("  "," ")+"</head></html>",
			new IngestorHTMLFilter().xhtml(new HTMLDocument("<html><head><title>t</title></head></html>")));
	}
	@Test
	public void makesSkeleton(){
		String html="<html><head><title>T</title></head><body><div><a href=\"/a b\" id=\"i\">A</a><script>s()</script>"
			+"<table><tr><td><span>1</span></td></tr></table><img src=\"i.png\" alt=\"x\"></div></body></html>";
		// The expected skeleton adds the XHTML namespace and a utf-8 meta, drops title, div, id,
		// script, span and alt, keeps the span text followed by a space, and percent-encodes the
		// space in href.
		assertEquals("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/></head>"
			+"<body><a href=\"/a%20b\">A </a><table><tr><td>1 </td></tr></table><img src=\"i.png\"></img></body></html>",
			new ScraperHTMLFilter().xhtml(new HTMLDocument(html)));
	}
}
