package it.jrc.htmlparser;

import it.jrc.emmutils.Utils;

import java.util.Vector;

/** A node of the tree of a HTML page: a tag with its children, or a text.
 *
 */
public class HTMLNode {
	public Token token;
	/** Children in document order. */
	public Vector<HTMLNode> children=new Vector<HTMLNode>();
	/** Parent node: null for the root. */
	public HTMLNode parent;
	/** Depth in the tree: 0 for the root. */
	public int depth;
	
	/** Constructor: the node is added to the children of its parent.
	 * @param t Token of the node.
	 * @param p Parent node, or null.
	 */
	public HTMLNode(Token t,HTMLNode p){
		this.token=t;
		this.parent=p;
		if(p!=null){
			this.depth=p.depth+1;
			p.children.add(this);
		}
	}
	/** Get the token of the node.
	 * 
	 * @return Token.
	 */
	public Token getToken(){
		return this.token;
	}
	/** Get the text below the node.
	 * 
	 * @return Texts below the node joined by a space, white space compressed.
	 */
	public String getTreeText(){
		StringBuilder sb=new StringBuilder();
		appendText(this,sb);
		return Utils.compressWhiteSpace(sb.toString());
	}
	private void appendText(HTMLNode node,StringBuilder sb){
		if(node.token.ttype==9) sb.append(" ").append(node.token.sval);
		for(HTMLNode nd : node.children) appendText(nd,sb);
	}
}
