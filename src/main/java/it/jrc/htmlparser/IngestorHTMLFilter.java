/*
 * Serialises a parsed HTML tree to XHTML while dropping embedded and interactive elements with
 * their whole subtree, event-handler attributes and hrefs outside link, and forcing the charset
 * declaration to utf-8. bCharsetFlag is shared across the recursion and reset by xhtml(), so the
 * first Content-Type meta is rewritten and head adds one only if none was written before its end.
 */
package it.jrc.htmlparser;

import java.util.Iterator;

public class IngestorHTMLFilter {
/* Default parameters */
	private static final boolean DEBUG = false;
	private boolean bCharsetFlag;  // utf-8 charset meta already written
	/**
	 * Returning true makes emitXHTML skip the element and all its children; anchors without href
	 * are kept.
	 */
	private boolean skipTag(Token t){
		if(t.sval.equals("select"))
			return true;
		if(t.sval.equals("noscript"))
			return true;
		if(t.sval.equals("iframe"))
			return true;
		if(t.sval.equals("applet"))
			return true;
		if(t.sval.equals("object"))
			return true;
		if(t.sval.equals("embed"))
			return true;
		if(t.sval.equals("map"))
			return true;
		if(t.sval.equals("a") && t.attList.containsKey("href"))
			return true;
		return false;
	}
	/**
	 * Escapes &, < and > and removes tabs and line breaks; the surrounding quotes pass through, so
	 * "\"a&b\n\"" becomes "\"a&amp;b\"".
	 */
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
	private void appendAttributes(Token token, StringBuilder xhtml) {
		// append the attributes
		Iterator e = token.attList.keySet().iterator();
		while (e.hasNext()) {
			String att = (String) e.next();
			// Any attribute whose name starts with "on" in any case is dropped, and href survives
			// only on link elements.
			String val = token.attList.get(att);
			// skip attributes
			if (att.toLowerCase().startsWith("on"))
				continue;
			// skip a href
			if (att.equals("href") && !(token.sval.equals("link")))
				continue;
			if (!val.equals(""))
				xhtml.append(" " + att + "=" + cleanAttributeValue(val));
			else
				xhtml.append(" " + att + "=\"true\"");
		}
	}

	private void emitXHTML (HTMLNode node, StringBuilder xhtml) {
		Token token = node.token;
		// Only element tokens (0) and type 9 tokens produce output; any other type is dropped.
		if (token.ttype == 0) {
			if(token.sval.equals("head")){
				xhtml.append("<head>");
				for ( int nc = 0; nc < node.children.size(); nc++)
					emitXHTML (node.children.get(nc), xhtml);
				// reconstruct the xhtml header, remove useless attributes and keep the important one (charset) 
				if(!bCharsetFlag)
					xhtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />");
				xhtml.append("</head>");
			} else if(token.sval.equals("meta")){
				xhtml.append("<meta ");
				// The http-equiv value still carries its quotes, hence the comparison against the
				// quoted, lowercased name.
				String val = token.attList.get("http-equiv");
				// checking if we have a charset already 
				if(val != null && val.toLowerCase().equals("\"content-type\"") && !bCharsetFlag){
					xhtml.append(" http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" ");
					bCharsetFlag = true;
				} else {
					appendAttributes(token, xhtml);
				}
				// Meta is always self-closed and its children are never emitted.
				xhtml.append("/>");
			} else {
				if(skipTag(token)){ 
					return;
				} 
				xhtml.append("<" + token.sval);
				appendAttributes(token, xhtml);
				xhtml.append(">");
				
				for ( int nc = 0; nc < node.children.size(); nc++)
					emitXHTML (node.children.get(nc), xhtml);
				xhtml.append("</" + token.sval + ">");
			}
		} else if(token.ttype == 9) {
			// emitted verbatim
			xhtml.append(token.html());
		}
	}

	public String xhtml(HTMLDocument htmlDoc){
		StringBuilder XHTML = new StringBuilder();
		bCharsetFlag = false;
		emitXHTML(htmlDoc, XHTML);
		return XHTML.toString();
	}

}
