/*
 * Reduces a parsed HTML tree to minimal XHTML keeping text, links, images and table structure. The
 * html element becomes a fixed XHTML root with a head holding only a utf-8 meta; elements on the
 * keep list are written with a few whitelisted attributes, elements on the skip list vanish with
 * their subtree, and any other element is unwrapped so only its children are written.
 */
package it.jrc.htmlparser;

import java.util.Iterator;
import java.util.Vector;

public class ScraperHTMLFilter {
/* Default parameters */
	private static final boolean DEBUG = false;
	/**
	 * Static but assigned in the constructor, so each new instance replaces the lists shared by
	 * all instances.
	 */
	private static KeepTags keepTags;
	private static SkipTags skipTags;
		
	public ScraperHTMLFilter(){
		keepTags = new KeepTags();
		skipTags = new SkipTags();
	}

// implemented similarly to DTD way with tags structure 
	private class SkipTags{
		private Vector<String> tags = new Vector<String> ();
		
		public SkipTags() {
			// javascript
			tags.add("script");
			tags.add("iframe");
			tags.add("map");
			tags.add("style");
			tags.add("select"); // dropdown list
			tags.add("object"); // objects
			tags.add("applet");
			// The original head is dropped here because the html branch writes its own head.
			tags.add("head"); // skip this text
		}
		
		public boolean contains(String s){
			return tags.contains(s);
		}
	}
	private class KeepTags{
		private Vector<String> tags = new Vector<String>();
		public KeepTags(){
			tags.add("a");
			tags.add("body");
			tags.add("caption");
			tags.add("col");
			tags.add("colgroup");
			tags.add("frame");
			tags.add("frameset");
			tags.add("img");
			tags.add("html");
			tags.add("table");
			tags.add("tbody");
			tags.add("td");
			tags.add("tfoot");
			tags.add("th");
			tags.add("thead");
			tags.add("title");
			tags.add("tr");
		}
		public boolean contains(String s){
			return tags.contains(s);
		}
	}
		
	private String cleanAttributeValue(String val) {
		StringBuilder clean = new StringBuilder();
		
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			switch (c) {
			case '&':
				clean.append("&amp;");
				break;
			case '<':
				clean.append("&lt;");
				break;
			case '>':
				clean.append("&gt;");
				break;
			case '\t':
			case '\n':
			case '\r':
				break;
			default:
				clean.append(c);
				break;
			}
		}
		return clean.toString();
	}
	/**
	 * Like cleanAttributeValue but also turns spaces into %20, so "\"my page.html?a=1&b=2\""
	 * becomes "\"my%20page.html?a=1&amp;b=2\"".
	 */
	private String cleanhref(String href){
		StringBuilder clean = new StringBuilder();
		
		for (int i = 0; i < href.length(); i++) {
			char c = href.charAt(i);
			switch (c) {
			case '&':
				clean.append("&amp;");
				break;
			case '<':
				clean.append("&lt;");
				break;
			case '>':
				clean.append("&gt;");
				break;
			case ' ': // avoid having spaces in the link
				clean.append("%20");
				break;
			case '\t':
			case '\n':
			case '\r':
				break;
			default:
				clean.append(c);
				break;
			}
		}
		return clean.toString();
	}
	/**
	 * Anchors keep a non-empty href, class and onclick; images keep a non-empty src; every other
	 * element is written with no attributes. An empty href or src is left out entirely rather than
	 * written as "true".
	 */
	private void appendAttributes(Token token, StringBuilder xhtml) {
		// append the attributes
		Iterator e = token.attList.keySet().iterator();
		while (e.hasNext()) {
			String att = (String) e.next();
			String val = token.attList.get(att);
			if (token.sval.equals("a")){
				if (att.equals("href") && !val.equals("")){
					xhtml.append(" " + att + "=" + cleanhref(val) );
				} else if(att.equals("class")){
					xhtml.append(" " + att + "=" + cleanAttributeValue (val));
				} else if(att.equals("onclick")){
					xhtml.append(" " + att + "=" + cleanAttributeValue (val));
				}
			} else if (token.sval.equals("img")){
				if (att.equals("src") && !val.equals(""))
					xhtml.append(" " + att + "=" + cleanhref(val) );
			}
		}
	}

	private void emitXHTML (HTMLNode node, StringBuilder xhtml) {
		Token token = node.token;
		if (token.ttype == 0) {
			// Checked before the keep list, so html never reaches the generic branch; a tree
			// without an html element gets no head or charset meta.
			if(token.sval.equals("html")){
				xhtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
				xhtml.append("<head>");
				xhtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"/>");
				xhtml.append("</head>");
				for ( int nc = 0; nc < node.children.size(); nc++)
					emitXHTML (node.children.get(nc), xhtml);
				xhtml.append("</html>");
			} else if(keepTags.contains(token.sval)){
				xhtml.append("<" + token.sval);
				appendAttributes(token, xhtml);
				xhtml.append(">");
				
				for ( int nc = 0; nc < node.children.size(); nc++)
					emitXHTML (node.children.get(nc), xhtml);
				
				xhtml.append("</" + token.sval + ">");
			} else if(!skipTags.contains(token.sval)) {
				// ignore the markup tag but keep the content
				for ( int nc = 0; nc < node.children.size(); nc++)
					emitXHTML (node.children.get(nc), xhtml);
			}
		} else if(token.ttype == 9){
			// emitted verbatim, followed by a separating space
			xhtml.append( token.html());
			// The trailing space keeps text from neighbouring unwrapped elements apart, so
			// "<span>a</span><span>b</span>" gives "a b " rather than "ab".
			xhtml.append(" ");
		}
	}

	public String xhtml(HTMLDocument htmlDoc){
		StringBuilder XHTML = new StringBuilder();
		emitXHTML(htmlDoc, XHTML);
		return XHTML.toString();
	}	
}
