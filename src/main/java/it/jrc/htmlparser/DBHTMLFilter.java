/*
 * Serialises a parsed HTML tree to XHTML in a field, pointing image sources and stylesheet hrefs
 * at local resource ids under resourceBase and mapping each original URL to its id. Call
 * setResourceBase and setSource before parse, since every rewritten link concatenates them;
 * repeated parse calls append to the same builder and map.
 */
package it.jrc.htmlparser;

import java.util.HashMap;
import java.util.Iterator;

public class DBHTMLFilter {
			
	private String resourceBase = null;
	private String source 		= null;
	
	private StringBuilder xhtml = new StringBuilder();
	private HashMap<String, String> resourceLinks = new HashMap<>();
		
	public DBHTMLFilter() throws Exception{	
	}
		
	public void setResourceBase(String base){
		resourceBase = base;
	}
	
	public void setSource(String s){
		source = s;
	}
			
	private String rewriteUrl(String sUrl){
		StringBuilder sId = new StringBuilder();
		int index = 0;
		
		int nStart = 0;
		sUrl = sUrl.toLowerCase();
		if(sUrl.startsWith("http://")){
			nStart = 7;
		}
		
		index = sUrl.indexOf('/', nStart); // remove http://domainName.com
		sUrl = sUrl.substring(index + 1);
		
		index = sUrl.lastIndexOf('/');
		// assuming /path1/path2/
		String stub = sUrl.substring(index +1);
		// get the '.'
		if(stub.indexOf('.') <= 0 && index > 0){
			// insert the last folder + stub
			index = sUrl.lastIndexOf('/', index - 1);
			stub = sUrl.substring(index + 1);
		}
		
		// Stubs over 40 characters are sampled with a stride, so an 85-character stub keeps every
		// second character.
		int nMax = stub.length();
		int nStepSize = 1;
		if(nMax > 40){
			nStepSize = nMax / 40;
		}
		
		char c;
		int state = 0;  // starting state
		int i = 0;
		while(i < nMax){
			c = stub.charAt(i);
			switch(state){
				case 0: // initial state
					if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')){
						sId.append(c);
						state = 1;
					}
					break;
				case 1:
					if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-'){
						sId.append(c);
					}
					break;
			}
			i = i + nStepSize;
		}
		return sId.toString();
	}
	
	private String translateLink(String link){ // link is enclosed in quotes
		if (link.length() < 2) // empty or a single character: nothing to translate
			return link;
		// Strips the surrounding quotes; the map stores the bare URL while the returned value is
		// quoted again.
		String url = link.substring(1, link.length() - 1);
		String resourceID = source + "/" + rewriteUrl(url);
		resourceLinks.put(url, resourceID);
		return "\"" + resourceBase + resourceID  + "\"";
	}

	private void appendAttributes(Token token, StringBuilder xhtml) {
		// append the attributes
		Iterator e = token.attList.keySet().iterator();
		while (e.hasNext()) {
			String att = (String) e.next();
			String val = token.attList.get(att);
			
			if (token.sval.equals("img")) { 
				if (att.equals("src"))
					val = translateLink(val);
			}   
			// A link href is rewritten only when some attribute value equals "\"stylesheet\""
			// exactly, quotes included.
			if (token.sval.equals("link")) {
				if (att.equals("href")
						&& token.attList.containsValue("\"stylesheet\""))
					val = translateLink(val);
			}
			// Values keep their quotes from the token; an empty value is written as "true".
			if (!val.equals(""))
				xhtml.append(" " + att + "=" + val);
			else
				xhtml.append(" " + att + "=\"true\"");
		}
	}

	private void produceXHTML(HTMLNode node, StringBuilder xhtml) {
		Token token = node.token;
		// Type 9 tokens are written through html(); any other type becomes an element with its
		// children and a closing tag.
		if(token.ttype == 9){
			// emitted verbatim
			xhtml.append(token.html());
		} else {
			xhtml.append("<" + token.sval);
			appendAttributes(token, xhtml);
			xhtml.append(">");
			
			for (int nc = 0; nc < node.children.size(); nc++)
				produceXHTML(node.children.get(nc), xhtml);
				
			xhtml.append("</" + token.sval + ">");
		}
	}

	public void parse(HTMLDocument htmlDoc){
		produceXHTML(htmlDoc, xhtml);
	}

	public String xhtml(){
		return xhtml.toString();
	}
	public HashMap resourceLinks(){
		return resourceLinks;
	}
}
