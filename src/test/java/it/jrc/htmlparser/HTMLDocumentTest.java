/*
 * Checks the tree that HTMLDocument builds from literal pages: nesting and implicit closing,
 * attribute and entity reading, script and style bodies, and the token positions and subtree
 * counts set during parsing. Expected structures are compared as compact strings made by the
 * children helper.
 */
package it.jrc.htmlparser;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class HTMLDocumentTest {
	/** Tag names or texts of the children of a node. */
	private static String children(HTMLNode node){
		StringBuilder sb=new StringBuilder();
		// Tag children print as <name> and text children as their decoded text, with nothing in
		// between, so "One <b>" means a text node followed by a b element.
		for(HTMLNode nd : node.children) sb.append(nd.token.ttype==0 ? "<"+nd.token.sval+">" : nd.token.sval);
		return sb.toString();
	}
	@Test
	public void buildsTree(){
		String html="<!DOCTYPE html>\n<html lang=\"en\"><body><p>One <b>two</b></p>\n<p>Three</body></html>";
		HTMLDocument doc=new HTMLDocument(html);
		// The page's own html tag replaces the made-up root token, so its attributes can be read,
		// quotes included; the doctype leaves no node.
		assertEquals("\"en\"",doc.getToken().attList.get("lang"));
		assertEquals(html.length(),doc.getDocLen());
		Vector<HTMLNode> p=doc.getNodeList("p");
		assertEquals(2,p.size());
		assertEquals("One <b>",children(p.get(0)));
		// The second p is never closed, but the body end tag closes it along with body, so it sits
		// under body at depth 2.
		assertSame(doc,p.get(1).parent.parent);
		assertEquals(2,p.get(1).depth);
		assertEquals("One two Three",doc.getTreeText());
		// A page holding only a void element gives an empty string, not null.
		assertEquals("",new HTMLDocument("<br>").getTreeText());
	}
	@Test
	public void nestsAndCloses(){
		HTMLDocument doc=new HTMLDocument("a<div><p>b<p>c<span>d</div>e</i><ul><li>f<li>g</ul><dl><dt>h<dd>i</dl><tr><td>j<th>k</tr><p>l<br>m<img src=x>n<x/>o");
		// no html tag: one is made up, and holds the whole page
		assertEquals("html",doc.token.sval);
		// The div end tag also closes the open p and span inside it; the stray </i> matches no
		// open element and is ignored.
		assertEquals("a<div>e<ul><dl><tr><p>",children(doc));
		assertEquals("<p><p>",children(doc.getNodeList("div").get(0)));
		// The second p start tag closed the first, so b stays in the first while this p holds c
		// and the span.
		assertEquals("c<span>",children(doc.getNodeList("p").get(1)));
		assertEquals("<li><li>",children(doc.getNodeList("ul").get(0)));
		assertEquals("<dt><dd>",children(doc.getNodeList("dl").get(0)));
		// th closes an open td because both count as the same kind, just as dd closes dt above.
		assertEquals("<td><th>",children(doc.getNodeList("tr").get(0)));
		// br, img and the self-closed x take no children, so l, m, n and o all stay in the last p.
		assertEquals("l<br>m<img>n<x>o",children(doc.getNodeList("p").get(2)));
	}
	@Test
	public void readsAttributesAndEntities(){
		HTMLDocument doc=new HTMLDocument("<A HREF=\"/x?a=1&amp;b\" title='a > b' name=top hidden>a &amp; b &lt;&gt;&quot;&apos;&nbsp;&#65;&#x42;&foo; &amp</a>");
		Token a=doc.getNodeList("a").get(0).token;
		// Attribute values keep their quotes and undecoded entities, and names are lower-cased, as
		// HREF shows.
		assertEquals("\"/x?a=1&amp;b\"",a.attList.get("href"));
		assertEquals("'a > b'",a.attList.get("title"));
		assertEquals("top",a.attList.get("name"));
		// assertSame holds because a valueless attribute stores the literal "", which is the same
		// interned constant.
		assertSame("",a.attList.get("hidden"));
		Token text=doc.getNodeList("a").get(0).children.get(0).token;
		// &#65; gives A, &#x42; gives B and &nbsp; a plain space; the unknown &foo; and the
		// unterminated &amp stay as written.
		assertEquals("a & b <>\"' AB&foo; &amp",text.sval);
		assertEquals("a &amp; b &lt;&gt;&quot;&apos;&nbsp;&#65;&#x42;&foo; &amp",text.html());
	}
	@Test
	public void keepsScriptAndStyleBodies(){
		// The script body, despite its < and quoted <p>, makes no node; the style body makes one
		// text node; the comment and the ? declaration are skipped; a < followed by a space is
		// plain text.
		HTMLDocument doc=new HTMLDocument("<script>if(a<b) x=\"<p>\";</script><style>p>b{}</style><!-- <p> --><? x ?>a < b");
		assertEquals(0,doc.getNodeList("script").get(0).children.size());
		assertEquals("p>b{}",doc.getNodeList("style").get(0).getTreeText());
		assertEquals(0,doc.getNodeList("p").size());
		assertEquals("p>b{} a < b",doc.getTreeText());
	}
	@Test
	public void numbersTokens(){
		HTMLDocument doc=new HTMLDocument("<div><p>a</p><!-- c -->b<br></div>c");
		HTMLNode div=doc.getNodeList("div").get(0);
		// Start tags, texts and end tags each take the next position, and comments take none: div
		// 0, p 1, a 2, </p> 3, b 4, br 5, </div> 6, c 7.
		assertEquals(0,div.token.ival);
		// dX counts every node below div: p, its text a, text b and br make 4.
		assertEquals(4,div.token.dX);
		assertEquals(1,div.children.get(0).token.dX);
		assertEquals(0,div.children.get(2).token.dX);
		assertEquals(2,div.children.get(0).children.get(0).token.ival);
		assertEquals(4,div.children.get(1).token.ival);
		assertEquals(7,doc.children.get(1).token.ival);
	}
}
