package it.jrc.htmlparser;

import it.jrc.emmutils.Utils;

import java.util.Iterator;

/** Turn a HTML document to XHTML.
 *
 */
public class XHTMLFilter {
	/** Escape characters inside attribute values (such as <tt>alt</tt>).
	 * 
	 * @param val Attribute values to be escaped.
	 * @return Escaped attribute value.
	 */
	private String cleanAttributeValue(String val){
		// Line breaks and tabs are dropped; quotes are neither added nor escaped, so the value is
		// written as stored.
		char c;
		StringBuilder clean=new StringBuilder();
		for(int i=0;i<val.length();i++){
			c=val.charAt(i);
			switch(c){
			case '\n':
			case '\r':
			case '\t':break;
			case '<': clean.append("&lt;");break;
			case '>': clean.append("&gt;");break;
			case '&': clean.append("&amp;");break;
			default: clean.append(c);
			}
		}
		return clean.toString();
	}
	/** Append attribute of the first token of a block.
	 * When an attribute has no '=...' turn to "=true".
	 * @param token Token.
	 * @param xhtml XHTML buffer.
	 */
	private void appendAttributes(Token token,StringBuilder xhtml){
	  String att;
	  String val;
      Iterator e=token.attList.keySet().iterator();
      while(e.hasNext()){
    	  att=(String)e.next();
    	  val=token.attList.get(att);
    	  if(!val.equals("")){
    		  xhtml.append(" "+att+"="+cleanAttributeValue(val));
    	  } else {
    		  // <tag attribute> -> <tag attribute="true">
    		  xhtml.append(" "+att+"=\"true\"");
    	  }
      }
	}
	/** Emit XHTML for a node and its children.
	 * Text nodes of at least 32 characters whose text is contained in theText are highlighted,
	 * other text nodes are copied unmarked.
	 * @param node Node representing the current Tag or text.
	 * @param xhtml Buffer containing XHTML (new).
	 * @param theText plain text.
	 */
	private void emitXHTML(HTMLNode node,StringBuilder xhtml,String theText){
		Token token;
		token=node.token;
	    HTMLNode nd;
	    int nc;
		// 0: tag token, 9: text token
		if(token.ttype==0){
			// Every tag gets an explicit closing tag, even with no children.
			xhtml.append("<"+token.sval);
			appendAttributes(token,xhtml);
			// finished all attributes (empty attributes included as key="")
			xhtml.append(">");
	    	for(nc=0;nc<node.children.size();nc++){
	    		nd=node.children.get(nc);
	    		emitXHTML(nd,xhtml,theText);
	    	}
			xhtml.append("</"+token.sval+">");
		} else if(token.ttype==9 && (theText==null || Utils.compressWhiteSpace(token.sval).length()<32)){
			xhtml.append(token.html());
		} else if(token.ttype==9 && theText.contains(Utils.compressWhiteSpace(token.sval))){
			xhtml.append("<span style=\"background-color:#FFFF00;border:none\">");
			xhtml.append(token.html());
			xhtml.append("</span>");
		} else if(token.ttype==9){
			xhtml.append(token.html());
		}
	}
	/** Mark up HTML text of a document list the one contained in a theText string.
	 * Terms found in theText are highlighted in the HTML document.
	 * @param htmlDoc Document to be processed.
	 * @param theText Plain text to be looked for inside the HTML.
	 * @return XHTML text.
	 */
	public String highlight(HTMLDocument htmlDoc,String theText){
		StringBuilder XHTML=new StringBuilder(1024);
		emitXHTML(htmlDoc,XHTML,theText);
		return XHTML.toString();
	}
	/** Turn HTML document into XHTML.
	 * @param htmlDoc Document to be processed.
	 * @return XHTML text.
	 */
	public String xhtml(HTMLDocument htmlDoc){
		StringBuilder XHTML=new StringBuilder(1024);
		// With no theText every text node is copied unmarked.
		emitXHTML(htmlDoc,XHTML,null);
		return XHTML.toString();
	}
}
