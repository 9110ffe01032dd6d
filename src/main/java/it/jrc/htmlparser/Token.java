package it.jrc.htmlparser;

import java.util.HashMap;

/** A tag or a text of a HTML page.
 *
 */
public class Token {
	/** Token type: 0 tag, 9 text. */
	public int ttype;
	/** Tag name (lower case) or text with entities decoded. */
	public String sval;
	/** Attribute name (lower case) to value as written, quotes included; "" when it has none. */
	public HashMap<String,String> attList=new HashMap<String,String>();
	/** Position of the token in the page. */
	public int ival;
	/** Number of nodes below a tag. */
	public int dX;
	/** The token as it stood in the page. */
	private String source;
	
	/** Constructor.
	 * @param type 0 tag, 9 text.
	 * @param s Tag name or decoded text.
	 * @param src Source text of the token.
	 * @param pos Position of the token.
	 */
	public Token(int type,String s,String src,int pos){
		this.ttype=type;
		this.sval=s;
		this.source=src;
		this.ival=pos;
	}
	/** Get the token as it stood in the page.
	 * 
	 * @return Source text.
	 */
	public String html(){
		return this.source;
	}
}
