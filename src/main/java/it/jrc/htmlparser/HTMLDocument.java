package it.jrc.htmlparser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The tree of a HTML page, rooted at its html element.
 *
 */
public class HTMLDocument extends HTMLNode {
	/** Elements that take no children. */
	private static final List<String> VOID_TAGS=Arrays.asList("area","base","br","col","embed","hr","img","input","link","meta","param","source","track","wbr");
	/** Elements that pages leave open: a start tag of the same kind closes them. */
	private static final List<String> OPEN_TAGS=Arrays.asList("p","li","dt","dd","tr","td","th","option");
	private static final Pattern ENTITY=Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);");
	private static final HashMap<String,String> ENTITIES=new HashMap<String,String>();
	static {
		ENTITIES.put("amp","&");
		ENTITIES.put("lt","<");
		ENTITIES.put("gt",">");
		ENTITIES.put("quot","\"");
		ENTITIES.put("apos","'");
		ENTITIES.put("nbsp"," ");
	}
	/** The HTML text. */
	private String html;
	/** Reading position in the HTML text. */
	private int at;
	/** Position of the next token. */
	private int pos;
	
	/** Build the tree of a HTML page.
	 * @param html HTML text.
	 */
	public HTMLDocument(String html){
		// made up html tag, replaced by the page's own
		super(new Token(0,"html",null,0),null);
		this.html=html;
		Vector<HTMLNode> open=new Vector<HTMLNode>();
		open.add(this);
		int len=html.length();
		int end,i;
		String name;
		while(at<len){
			if(!startsMarkup(at)){
				end=at+1;
				while(end<len && !startsMarkup(end)) end++;
				addText(open.lastElement(),end);
			} else if(html.startsWith("<!--",at)){
				end=html.indexOf("-->",at+4);
				at=end<0 ? len : end+3;
			} else if(html.charAt(at+1)=='!' || html.charAt(at+1)=='?'){
				end=html.indexOf('>',at);
				at=end<0 ? len : end+1;
			} else if(html.charAt(at+1)=='/'){
				at+=2;
				name=readName();
				end=html.indexOf('>',at);
				at=end<0 ? len : end+1;
				pos++;
				// close the innermost open element of that name, the root stays open
				for(i=open.size()-1;i>0;i--){
					if(open.get(i).token.sval.equals(name)){
						open.setSize(i);
						break;
					}
				}
			} else {
				Token t=readTag();
				name=t.sval;
				if(name.equals("html") && this.token.html()==null){
					this.token=t;
					continue;
				}
				if(OPEN_TAGS.contains(name) && kind(open.lastElement().token.sval).equals(kind(name))){
					open.remove(open.size()-1);
				}
				HTMLNode node=new HTMLNode(t,open.lastElement());
				if(!VOID_TAGS.contains(name) && !t.html().endsWith("/>")){
					open.add(node);
					if(name.equals("script") || name.equals("style")){
						end=at;
						String close="</"+name;
						while(end<len && !html.regionMatches(true,end,close,0,close.length())) end++;
						// the script body gives no node, the style body one text
						if(name.equals("style") && end>at) addText(node,end);
						at=end;
					}
				}
			}
		}
		countNodes(this);
	}
	/** Check if a tag, end tag, comment or declaration starts at a position.
	 * 
	 * @param i Position.
	 * @return True if markup starts at i.
	 */
	private boolean startsMarkup(int i){
		if(html.charAt(i)!='<' || i+1>=html.length()) return false;
		char c=html.charAt(i+1);
		if(c=='!' || c=='?') return true;
		if(c=='/' && i+2<html.length()) c=html.charAt(i+2);
		return Character.isLetter(c);
	}
	/** Read a tag or attribute name at the reading position.
	 * 
	 * @return Name in lower case.
	 */
	private String readName(){
		int start=at;
		char c;
		while(at<html.length()){
			c=html.charAt(at);
			if(Character.isWhitespace(c) || c=='=' || c=='/' || c=='>') break;
			at++;
		}
		return html.substring(start,at).toLowerCase();
	}
	/** Read a start tag with its attributes.
	 * 
	 * @return Tag token.
	 */
	private Token readTag(){
		int start=at++;
		int len=html.length();
		int end;
		char c;
		String name=readName();
		String att,val;
		HashMap<String,String> atts=new HashMap<String,String>();
		while(at<len && html.charAt(at)!='>'){
			c=html.charAt(at);
			if(Character.isWhitespace(c) || c=='/'){
				at++;
				continue;
			}
			att=readName();
			val="";
			while(at<len && Character.isWhitespace(html.charAt(at))) at++;
			if(at<len && html.charAt(at)=='='){
				at++;
				while(at<len && Character.isWhitespace(html.charAt(at))) at++;
				end=at;
				if(at<len && (html.charAt(at)=='"' || html.charAt(at)=='\'')){
					// the value keeps its quotes
					end=html.indexOf(html.charAt(at),at+1);
					end=end<0 ? len : end+1;
				} else {
					while(end<len && !Character.isWhitespace(html.charAt(end)) && html.charAt(end)!='>') end++;
				}
				if(end>at) val=html.substring(at,end);
				at=end;
			}
			atts.put(att,val);
		}
		at=Math.min(at+1,len);
		Token t=new Token(0,name,html.substring(start,at),pos++);
		t.attList=atts;
		return t;
	}
	/** Add a text node from the reading position to end.
	 * 
	 * @param parent Parent node.
	 * @param end End of the text.
	 */
	private void addText(HTMLNode parent,int end){
		String src=html.substring(at,end);
		new HTMLNode(new Token(9,decode(src),src,pos++),parent);
		at=end;
	}
	/** Decode the entities of a text.
	 * 
	 * @param s Text.
	 * @return Decoded text: unknown entities stay as written.
	 */
	private static String decode(String s){
		Matcher m=ENTITY.matcher(s);
		StringBuilder sb=new StringBuilder();
		String e,r;
		int code;
		while(m.find()){
			e=m.group(1);
			r=ENTITIES.get(e);
			if(e.startsWith("#")){
				code=(e.charAt(1)=='x' || e.charAt(1)=='X') ? Integer.parseInt(e.substring(2),16) : Integer.parseInt(e.substring(1));
				if(Character.isValidCodePoint(code)) r=new String(Character.toChars(code));
			}
			m.appendReplacement(sb,Matcher.quoteReplacement(r==null ? m.group() : r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	/** Kind of a tag left open: dt and dd are one kind, td and th too.
	 * 
	 * @param tag Tag name.
	 * @return Kind.
	 */
	private static String kind(String tag){
		if(tag.equals("dd")) return "dt";
		if(tag.equals("th")) return "td";
		return tag;
	}
	/** Set dX of a node and of its subtree.
	 * 
	 * @param node Node.
	 * @return Number of nodes below the node.
	 */
	private int countNodes(HTMLNode node){
		int n=0;
		for(HTMLNode nd : node.children) n+=1+countNodes(nd);
		node.token.dX=n;
		return n;
	}
	/** Get the length of the HTML text.
	 * 
	 * @return Length.
	 */
	public long getDocLen(){
		return this.html.length();
	}
	/** Get the nodes of a tag.
	 * 
	 * @param tag Tag name.
	 * @return Nodes of that tag in document order.
	 */
	public Vector<HTMLNode> getNodeList(String tag){
		Vector<HTMLNode> list=new Vector<HTMLNode>();
		addNodes(this,tag,list);
		return list;
	}
	private void addNodes(HTMLNode node,String tag,Vector<HTMLNode> list){
		if(node.token.ttype==0 && node.token.sval.equals(tag)) list.add(node);
		for(HTMLNode nd : node.children) addNodes(nd,tag,list);
	}
}
