package it.jrc.htmlparser;

import it.jrc.emmutils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/** TextFilter. Extracts from a HTML document its text by removing uninteresting boilerplate.
 *
 */
public class TextFilter {

	/** Debugging flag. */
	private static final boolean DEBUG=false;
	/** Debugging flag. */
	private static final boolean DEBUGDEBUG=false;
	/** Minimum length of text for a cluster to be kept. */ 
	private int minTextLen=32;
	/** Text to be returned. */
	private String theText;
	/** Raw text to be returned. */
	private String roughText;
	/** description to be returned. */
	private String descriptionText;
	/**
	 * Filled by parse with every cluster that goes into theText, in document order; emptied for each document.
	 */
	private ArrayList<TextFragment> textFragments=new ArrayList<TextFragment>();
	/** If true add text from token. */
	private boolean addText;
	/** Set to true when there are stop hints and they apply. */
	private boolean skip;
	/** fragment label for fragment extraction. */
	private String fragment;
	/** HTMLNode after a matched fragment. */
	private HTMLNode fragmentNode;
	/** Level of agressivity of content extraction from 0 to 50 (minimum content extraction, maximum content extraction).*/
	private int filterLevel;
	
	/**
	 * A hint matches a tag token when the tag name equals tag and the named attribute's value
	 * contains value as a substring.
	 */
	private class Hint {
		public String tag;
		public String name;
		public String value;
		public Hint(String t,String n,String v){
			tag=t;name=n;value=v;
		}
		@Override
		public String toString(){
			return "<"+tag+" "+name+"=\""+value+"\">";
		}
	}
	/**
	 * A matching ignore hint hides that element and its subtree; a matching stop hint ends the
	 * whole traversal.
	 */
	ArrayList<Hint> ignoreHints=new ArrayList<Hint>();
	ArrayList<Hint> stopHints=new ArrayList<Hint>();
	
	/**
	 * Position (ival) of the last token visited; parse uses it, minus deltaX, as the span for
	 * magic correction.
	 */
	private int htmlXmax;
	/**
	 * Grows by twice the dX of every hidden tag and is subtracted from later text positions, so a
	 * hidden block does not open a gap between the texts around it.
	 */
	private int deltaX;
	private String anchorText;
	/**
	 * Token types used here: 0 tag, 9 text, -1 none yet.
	 */
	private int currentTokenType=-1;
	private int prevTokenType=-1;
	
	/** Constructor. */
	public TextFilter(){
		super();
		// In parse the floor on the text proportion is filterLevel/100, so the default 4 gives
		// 0.04.
		this.filterLevel=4;
		this.deltaX=0;
		this.htmlXmax=0;
		this.skip=false;
	}
	
	/** Set agressivity level for text extraction.
	 * @param level 0 -> minimal text extraction.
	 * 50 -> maximal text extraction
	 * @return old value.
	 */
	public int setFilterLevel(int level){
		int oldLevel=this.filterLevel;
		// Values outside 0..50 are ignored, yet the current level is still returned.
		if(level>=0 && level<=50) this.filterLevel=level;
		return oldLevel;
	}
	/** Set the minimum length which a text chunk cannot be tested against.
	 * 
	 * @param len Length: default is 32.
	 */
	public void setMinTextLen(int len){
		this.minTextLen=len;
	}
	/** Add hint for filtering html.
	 * 
	 * @param type "stop" or "ignore" .
	 * @param tag HTML tag.
	 * @param attribute HTML tag attribute.
	 * @param value Value to be looked for.
	 */
	public void addHint(String type, String tag, String attribute, String value){
		// Any other type string is ignored.
		if(type.equals("stop")){
			this.stopHints.add(new Hint(tag,attribute,value));
		} else if(type.equals("ignore")){
			this.ignoreHints.add(new Hint(tag,attribute,value));
		}
	}
	/** Check for tags to be skipped.
	 * 
	 * @param t Token.
	 * @return True if Token is to be skipped.
	 */
	private boolean skipTag(Token t){
		// there may be something stored between tags having these names.
		if(t.sval.equals("select")) return true;
		if(t.sval.equals("noscript")) return true;
		if(t.sval.equals("head")) return true;
		if(t.sval.equals("iframe")) return true;
		if(t.sval.equals("style")) return true;
		return false;
	}
	/** Check is a token is to be considered a stop.
	 * 
	 * @param t Token to be checked.
	 * @return True if the token represents a stop.
	 */
	private boolean isStop(Token t){
		// Ends at the first matching hint; a hint whose attribute is present but lacks the value
		// lets the search go on.
		boolean stop=false;
		String tag=t.sval;
		int i=0;
		Hint hint;
		while(!stop && i<stopHints.size()){
			hint=stopHints.get(i++);
			if(tag.equals(hint.tag) && t.attList.containsKey(hint.name)){
				String attValue=t.attList.get(hint.name);
				stop=attValue.contains(hint.value); 
			}
		}
		return stop;
	}
	/** Check if a token has to be discarded.
	 * 
	 * @param t Token to be checked.
	 * @return True if the token is to be discarded.
	 */
	private boolean isHidden(Token t){
		boolean hidden=false;
		// A style attribute is decisive: the class and id checks below run only for tags without
		// one.
		if(t.attList.containsKey("style")){
			String styles=t.attList.get("style");
			StringTokenizer st=new StringTokenizer(styles,";");
			String style;
			while(st.hasMoreTokens() && !hidden){
				style=st.nextToken().trim();
				// Each declaration is tested on its own, so "display:none" hides but
				// "display:block; color:none" does not.
				hidden=(style.contains("visibility") && style.contains("hidden")) || 
					(style.contains("display") && style.contains("none")) ||
					(style.contains("emm") && style.contains("hidden"));		
			} 
		} else if(t.sval.equals("div") && t.attList.containsKey("class")){
			String divClass=t.attList.get("class");
			hidden=divClass.contains("book") || divClass.contains("social"); 
		} else if(t.sval.equals("p") && t.attList.containsKey("id")){
			String id=t.attList.get("id");
			hidden=id.replaceAll("[\"']","").equals("picbox_teaser"); 
		}
		// Ignore hints are consulted only when the built-in rules did not already hide the tag.
		if(!hidden){
			String tag=t.sval;
			int i=0;
			Hint hint;
			while(!hidden && i<ignoreHints.size()){
				hint=ignoreHints.get(i++);
				if(tag.equals(hint.tag) && t.attList.containsKey(hint.name)){
					String attValue=t.attList.get(hint.name);
					hidden=attValue.contains(hint.value); 
				}
			}
		}
		return hidden;
	}
	/** Check if a tag can be considered structural.
	 * 
	 * @param t Token to be checked.
	 * @return True if the token is a structural tag.
	 */
	private boolean isStruct(Token t){
		if(t.sval.equals("html")) return true;
		if(t.sval.equals("table")) return true;
		if(t.sval.equals("tbody")) return true;
		if(t.sval.equals("div")) return true;
		if(t.sval.equals("form")) return true;
		return false;
	}
	/** Check if two HTML nodes are to be considered similar.
	 * 
	 * @param ref First node.
	 * @param node Node to be compared.
	 * @return True if they are similar
	 */
	private boolean similar(HTMLNode ref,HTMLNode node){
		// Similar means same tag name and equal id, or else equal class; a null node or attribute
		// map gives false.
		if(ref==null || node==null) return false;
		Token refToken=ref.getToken();
		Token tok=node.getToken();
		if(!refToken.sval.equals(tok.sval)) return false;
		HashMap refAtts=refToken.attList;
		HashMap atts=tok.attList;
		if(refAtts==null || atts==null) return false;
		String refId=(String)refAtts.get("id");
		if(refId!=null && refId.equals(atts.get("id"))) return true;
		String refClass=(String)refAtts.get("class");
		if(refClass!=null && refClass.equals(atts.get("class"))) return true;
		return false;
	}
	/** Check if a character can be considered punctuation.
	 * 
	 * @param c Character to be checked.
	 * @return True if the character cannot be considered punctuation.
	 */
	private boolean isNotPunctuation(char c){
		return Character.isLetterOrDigit(c) || Character.isWhitespace(c); 
	}
	/** Insert punctuation when stripping HTML.
	 * 
	 * @param t HTMLToken currently processed.
	 * @param textNodes Vector of HTMLNode's representing text.
	 */
	private void insertPunctuation(Token t,Vector<HTMLNode> textNodes){
		// Relies on textNodes having a last element. The trimmed text gets the separator only if
		// it ends in a letter or digit: "Price 10 " becomes "Price 10. ", "Done!" is left as is.
		String punctuation="";
		if(t.sval.equals("div") || t.sval.equals("p")) punctuation=". ";
		else if(t.sval.equals("li") || t.sval.equals("dt")) punctuation="; ";
		else if(t.sval.equals("dd"))punctuation=": ";
		if(!punctuation.isEmpty()){
			HTMLNode node=textNodes.lastElement();
			String text=node.getToken().sval.trim();
			if(text.length()>0 && isNotPunctuation(text.charAt(text.length()-1))){
				node.getToken().sval=text+punctuation;
			}
		}
	}
	/** Implements a cluster of Tokens.
	 * The goal is to coalesce individual HTML Tokens into clusters and
	 * compute their magic number (see private method makeMagic).
	 * A cluster can be roughly identified with a section of the original HTML document.
	 * */
	private class Cluster {
		StringBuilder theText;
		/** Number of Token's. */
		int nFragments;
		/** Sum of lengths. */
		int sumL;
		/** Another aggregation parameter to compute magic. */
		int sumL2;
		/** Another aggregation parameter to compute magic (aggregate horizontal spacings). */
		double sumFragmentWeight;
		/** Absolute length of longest horizontal spacing inside document. */
		int dMax;
		/**  Tag depth in the structure tree. */
		int depth;
		/** Starting X coordinate when found in document stream. */
		int startX;
		/** Ending X coordinate when found in document stream. */
		int endX;
		/** A number which magically represents the likelyhood that the cluster
		 * represents real text..
		 */
		double magic;
		/**
		 * Set by correctMagic; 1.0 until then.
		 */
		double correction;
		/** Index of the enclosing structural group. */
		int parentStruct;
		HTMLNode parentNode;
		/**
		 * sumFragmentWeight starts at 1, so makeMagic never divides by zero.
		 */
		public Cluster(String s,int d,int max,int start,int parent,HTMLNode pNode){
			this.theText=new StringBuilder(2048);
			this.theText.append(s);
			int len=alphaLen(s);
			this.nFragments=1;
			this.sumL=len;
			this.sumL2=len*len;
			this.sumFragmentWeight=1;
			this.dMax=max;
			this.depth=d;
			this.startX=start;
			this.endX=start;
			this.correction=1;
			this.parentStruct=parent;
			this.parentNode=pNode;
		}
		/** Get sum of lengths.
		 * 
		 * @return Sum of lengths.
		 */
		public int getsumL(){
			return this.sumL;
		}
		/** Compute the magic number for the cluster.
		 * 
		 * @return The magic number modulo correction.
		 */
		public double getMagicNumber(){
			return magic*correction;
		}
		/** Return the average length of the single token in the cluster.
		 * 
		 * @return Average token length.
		 */
		public double getAvgLen(){
			return sumL*1.0/(double)nFragments;
		}
		/** Return a string representing the cluster (for debugging).
		 * 
		 */
		public String toString(){
			return this.theText.toString();
		}
		/** Compute the magic number from the aggregated token information.
		 */
		public void makeMagic(double avg){
			double x=Math.sqrt(this.sumL2*1.0);
			// Example: fragments of 10 and 20 letters joined at gap 5, dMax 11, avg 15:
			// sqrt(500)/2 = 11.18, times 30/(2*15) = 1, divided by 1+5/11 = 1.45, gives about
			// 7.69.
			this.magic=(x/(double)this.nFragments)*((double)sumL/((double)nFragments*avg))/(double)sumFragmentWeight;
		}
		public void correctMagic(int startC,int spanC){
			double diff;
			if(this.startX>startC) diff=(double)(this.startX-startC);
			else diff=(double)(startC-this.startX);
			// Linear fall-off with distance from startC: startX 400, startC 100, spanC 1000 gives
			// 0.7.
			if(startC!=this.startX) this.correction=1.0-(diff/spanC);
			else this.correction=1.0;
		}
		/** Count the letters of a string.
		 * 
		 * @param s String.
		 * @return Number of letters.
		 */
		private int alphaLen(String s){
			int len=0;
			// Only letters count: "abc 123!" gives 3.
			for(int i=0;i<s.length();i++) if(Character.isLetter(s.charAt(i))) len++;
			return len;
		}
		/** Track and sum up information about Tokens.
		 * @param s String representing the Token.
		 * @param d Distance from previous token.
		 */
		public void add(String s,int d){
			this.theText.append(" "+s);
			int l=alphaLen(s);
			this.sumL+=l;
			// A zero gap appends text to the current fragment without counting a new one.
			if(d>0) this.nFragments++;
			this.sumL2+=(l*l);
			// dMax is at least 1 here, since cluster() increments a non-negative value before
			// building clusters.
			this.sumFragmentWeight+=((double)d*1.0)/dMax;
			this.endX+=d;
		}
		/** Print info about cluster (for debugging).
		 * 
		 * @param i Number of the cluster.
		 */
		public void info(int i){
			System.out.println("cluster "+i+" (sumL = "+this.sumL+" sumL2 = "+this.sumL2+" sumFragmentWeight = "+this.sumFragmentWeight+" start/end = "+this.startX+"/"+this.endX+" nFragments = "+this.nFragments+" magic = "+this.magic+" parent = "+this.parentStruct+" parentNode = "+parentNode+" depth* = "+this.depth+")  :\n"+this.theText.toString() );
		}
	}
	/** Check a string has numbers or letters.
	 * 
	 * @param s Token to be checked.
	 * @return True if the text has at least one number or letter.
	 */
	private boolean hasAlphaNum(String s){
		boolean alphanum=false;
		int nc=0;
		while(!alphanum && nc<s.length()){
			alphanum=Character.isLetterOrDigit(s.charAt(nc++));
		}
		return alphanum;
	}
	/** Make a pretty-printing indentation.
	 * 
	 * @param depth Level of indentation.
	 * @return A string of tabs.
	 */
	private String indent(int depth){
		StringBuilder sb=new StringBuilder();
		int i;
		for(i=0;i<depth;i++) sb.append('\t');
		return sb.toString();
	}
	/** Builds a Vector of all text nodes (HTMLNode's).
	 * 
	 * @param node Current HTMLNode.
	 * @param struct Structural HTMLNode.
	 * @param depth Current depth.
	 * @param textNodes Output Vector of candidate text nodes.
	 */
	private void getTextNodes(HTMLNode node,HTMLNode struct,int depth,Vector<HTMLNode> textNodes){
		Token token=node.token;
		// Once a stop token is seen, every later call returns at once, so the rest of the document
		// is left out.
		if(skip) return;
		skip=isStop(token);
		if(skip) return;
		HTMLNode nd;
		htmlXmax=token.ival;
		int nc;
		prevTokenType=currentTokenType;
		currentTokenType=token.ttype;
		// 0: tag token
		if(token.ttype==0){
			if(!skipTag(token)){
		     	if(isHidden(token)){
		     		// Hidden and skipped tags are not descended into.
		     		deltaX+=2*token.dX;
		    	} else if(token.sval.equals("a")){
		    		// <a href=...>
		    		String href=token.attList.get("href");
		    		// Children of a linked anchor are never visited; its text can only return as
		    		// anchorText merged into the next long text.
		    		if(href!=null && !href.equals("")){
		    			anchorText=null;
		    			// keep the text of a single-child link following a text node, unless inside a list item.
		    			if(node.children.size()==1 && prevTokenType==9 && !node.parent.token.sval.equals("li")){
		    				anchorText=node.getTreeText();
		    				if(anchorText.equals("")) anchorText=null;
		    			}
		    		} else {
		    			// it is a fragment design. <a name="fragment">.
		    			if(fragmentNode!=null){
		    				// In fragment mode only the target anchor switches collection on; any
		    				// later anchor without href switches it off.
		    				addText=node==fragmentNode;
		    			}
		    			for(nc=0;nc<node.children.size();nc++){
		    				nd=node.children.get(nc);
		    				getTextNodes(nd,struct,depth,textNodes);
		    			}
		    		}
		    	} else {
		    		if(prevTokenType==9){
		    			insertPunctuation(token,textNodes);
		    		}
		    		// Depth counts only tags with dX>0.
		    		if(token.dX>0) depth++;
		    		if(isStruct(token)) struct=node;
		     		for(nc=0;nc<node.children.size();nc++){
		     			nd=node.children.get(nc);
		     			getTextNodes(nd,struct,depth,textNodes);
		     		}
		    	}
			}
		// 9: text token
		} else if(token.ttype==9){
	     	// leaf nodes = text
	     	if(addText && token.sval!=null && hasAlphaNum(token.sval)){
	     		// Joins the previous kept text, the anchor text and this text into the last node;
	     		// this node is then not added.
	     		if(anchorText!=null && hasAlphaNum(anchorText) && token.sval.length()>minTextLen){
	     			node=textNodes.lastElement();
	     			node.token.sval=node.token.sval+" "+anchorText+" "+token.sval;
	     			anchorText=null;
	     		} else {
		     		// These writes change the tree: parent becomes the structural ancestor and
		     		// ival shifts left by deltaX.
		     		node.depth=depth;
		     		node.parent=struct;
		     		node.token.ival=node.token.ival-deltaX;
	     			textNodes.add(node);
	     		}
	     	} else {
	     		anchorText=null;
	     		// A dropped text token leaves the type history as if unseen, so blank text
	     		// triggers neither punctuation nor anchor merging.
	     		currentTokenType=prevTokenType;
	     		prevTokenType=-1;
	     	}

		}
	}

	private class ClusterInfo {
		long sumL;
		double avgLen;
	}
	/** Group candidate text nodes into clusters.
	 * 
	 * @param textNodes Vector of HTMLNode to be clustered.
	 * @param dMax Distance factor for joining terms along the same line.
	 * @param clusters Output Vector of candidate clusters.
	 * @return Total length and average token length of the kept clusters.
	 */
	private ClusterInfo cluster(Vector<HTMLNode> textNodes,int dMax,Vector<Cluster> clusters){
		int i;
		Cluster c;
		long sumL=0;
		ClusterInfo cInfo=new ClusterInfo();
		cInfo.avgLen=0.0;
		int nNode=0;
		Token t,tNew;
		// add 1 to allow little spaces between token to be no clusters...
		dMax++;
		int clusterX;
		boolean adding;
		HTMLNode base,node;
		int d;
		int struct=0;
		// clusterize context fragments
		while(nNode<textNodes.size()){
			base=textNodes.get(nNode);
			tNew=base.token;
			c=new Cluster(tNew.sval,base.depth,dMax,tNew.ival,struct,base.parent);
			i=nNode+1;
			adding=true;
			clusterX=tNew.ival;
			while(i<textNodes.size() && adding){
				node=textNodes.get(i);
				t=node.token;
				adding=node.parent==base.parent;
				// struct counts parent changes, giving each run under one structural parent its
				// own index.
				if(!adding) struct++;
				d=t.ival-clusterX;
				clusterX=t.ival;
				if(d<dMax && adding){
					c.add(t.sval,d);
					i++;
				} else {
					adding=false;
				}
			}
			nNode=i;
			// Clusters of at most minTextLen letters are left out, but their nodes stay consumed.
			if(c.getsumL()>minTextLen){
				sumL+=c.getsumL();
				cInfo.avgLen+=c.getAvgLen();
				clusters.add(c);
			}
		}
		cInfo.sumL=sumL;
		// avgLen is the mean, over kept clusters, of each cluster's average fragment length.
		if(clusters.size()>0) cInfo.avgLen/=(double)clusters.size();
		return cInfo;
	}
	/** Get a description (summary) of the HTML document.
	 * 
	 * @return Description text.
	 * @throws Exception when no description can be extracted.
	 */
	public String getDescription() throws Exception {
		if(this.theText==null) throw new Exception("No description/text found in html");
		// Computed once per document, then reused.
		if(this.descriptionText==null)
			this.descriptionText=Utils.getDescription(this.theText);
		return this.descriptionText;
	}
	/** Get extracted text of the HTML document with filtering of navigation elements, etc.
	 * 
	 * @return Plain text.
	 * @throws Exception when no text can be extracted.
	 */
	public String getPlainText() throws Exception {
		if(this.theText==null) throw new Exception("No clean text found in html");
		return this.theText;
	}
	/** Get raw (aggregated) text of the HTML document with no text extraction.
	 * 
	 * @return Raw text.
	 * @throws Exception when no text can be extracted.
	 */
	public String getRoughText() throws Exception {
		if(this.roughText==null) throw new Exception("No rought text found in html");
		return this.roughText;
	}

	/** Return HTML text fragments.
	 * 
	 * @return ArrayList of HTML fragments.
	 */
	public ArrayList<TextFragment> getFragments(){
		return this.textFragments;
	}
	/** Get all plain text from the HTML document.
	 * 
	 * @param htmlDocument  HTML document.
	 * @return True on successful text extraction.
	 * @throws Exception when no text can be extracted.
	 */
	public boolean parseAllText(HTMLDocument htmlDocument,String aReference) throws Exception {
		int nc;
		// minTextLen is 0 for this call only.
		int oldMinTextLen=minTextLen;
		minTextLen=0;		
		htmlDocument.getDocLen();
		Vector<HTMLNode> textNodes=new Vector<HTMLNode>();
		fragment=null;
		fragmentNode=null;
		addText=true;
		// nothing is carried over from an earlier document
		skip=false;
		deltaX=0;
		anchorText=null;
		descriptionText=null;
		textFragments.clear();
		// The target is the first anchor without a non-empty href whose name, quotes included, is
		// the reference: sec2 matches "sec2" or 'sec2'. No text is collected before it.
		if(aReference!=null && !aReference.equals("")){
			Vector<HTMLNode> anchors=htmlDocument.getNodeList("a");
			nc=0;
			HTMLNode node;
			String href;
			String name;
			HashMap<String,String> attrib;
			while(fragment==null && nc<anchors.size()){
			   node=anchors.get(nc++);
		       attrib=node.token.attList;
		       href=attrib.get("href");
		       name=attrib.get("name");
		       if(!(href!=null && !href.equals("")) && name!=null){
		    	   if(name.equals("\""+aReference+"\"") || name.equals("'"+aReference+"'")){
		    		   fragment=aReference;
		    		   fragmentNode=node;
		    		   addText=false;
		    	   }
		       }
			}
		}
		getTextNodes(htmlDocument,htmlDocument,0,textNodes);
		minTextLen=oldMinTextLen;
		StringBuilder sb=new StringBuilder(4096);
		if(textNodes.size()>0){
			sb.append(textNodes.get(0).getToken().sval);
			for(nc=1;nc<textNodes.size();nc++){
				sb.append(" ").append((textNodes.get(nc)).getToken().sval);
			}
		}
		this.theText=Utils.compressWhiteSpace(sb.toString());
		this.roughText=this.theText;
		return true;
	}
	/** Perform HTML document processing.
	 * 
	 * @param htmlDocument HTML document.
	 * @return true on successful processing.
	 * @throws Exception when no text can be extracted.
	 */
	public boolean parse(HTMLDocument htmlDocument,String aReference) throws Exception {
		int n,dSum,lSum;
		int dMax;
		Token token;
		int d,prevDist;
		double d_m,fMax;
		boolean include[];
		Cluster c;
		double magic;
		// frags[d] counts text nodes lying d past the previous one; stats[d] sums their text
		// lengths.
		int[] stats=new int[1000];
		for(n=0;n<1000;n++) stats[n]=0;
		int[] frags=new int[1000];
		for(n=0;n<1000;n++) frags[n]=0;
		int nc;
		HTMLNode nd;
		long htmlLength=htmlDocument.getDocLen();
		String tokenText;
		dMax=-1;

		prevDist=0;
		Vector<HTMLNode> textNodes=new Vector<HTMLNode>();
		fragment=null;
		fragmentNode=null;
		addText=true;
		// nothing is carried over from an earlier document
		skip=false;
		deltaX=0;
		anchorText=null;
		descriptionText=null;
		textFragments.clear();
		if(aReference!=null && !aReference.equals("")){
			Vector<HTMLNode> anchors=htmlDocument.getNodeList("a");
			nc=0;
			HTMLNode node;
			String href;
			String name;
			HashMap<String,String> attrib;
			while(fragment==null && nc<anchors.size()){
			   node=anchors.get(nc++);
		       attrib=node.token.attList;
		       href=attrib.get("href");
		       name=attrib.get("name");
		       if(!(href!=null && !href.equals("")) && name!=null){
		    	   if(name.equals("\""+aReference+"\"") || name.equals("'"+aReference+"'")){
		    		   fragment=aReference;
		    		   fragmentNode=node;
		    		   addText=false;
		    	   }
		       }
			}
		}
		getTextNodes(htmlDocument,htmlDocument,0,textNodes);

		dSum=0;
		lSum=0;
		for(n=0;n<textNodes.size();n++){
			nd=textNodes.get(n);
			token=nd.token;
			tokenText=token.sval;
			d=token.ival-prevDist;
			prevDist+=d;
			// Gaps below 0 or above 998 are binned as 999 and left out of all sums; prevDist
			// already holds this node's position.
			if(d<0 || d>999)  d=999;
			if(d!=999){
				frags[d]++;
				dSum+=(d*tokenText.length());
				lSum+=tokenText.length();
				stats[d]+=tokenText.length();
			}
		}
		
		dMax=0;
		if(lSum>0){
			fMax=0;
			// d_b is the length-weighted mean gap; dMax is the gap below it with the highest mean
			// text length per node. Three nodes at gap 1 with 30 characters and one at gap 3 with
			// 40 give d_b = 150/70 = 2, dMax = 1.
			int d_b=dSum/lSum;
			//criteria: max average text length per fragment
			for(n=0;n<d_b;n++){
				d_m=0;
				if(frags[n]>0) d_m=((double)stats[n])/((double)frags[n]);
				if(d_m>fMax){
					fMax=d_m;
					dMax=n;
				}
			}
		}
		Vector<Cluster> clusters=new Vector<Cluster>();
		ClusterInfo cInfo=cluster(textNodes,dMax,clusters);
		long sumL=cInfo.sumL;
		if(clusters.isEmpty()) throw new Exception("no text found in html");
		
        // the more magic the more likely is that a cluster represents real text and not menus or boilerplate.
		// x = Math.sqrt(Sigma (L_i^2))/N_i*(L_i/N_i*avgL_T)*(1/Sigma (XSpace_i))
		double maxM=-1.0;
		int startC=0;
		HTMLNode refNode=null;
		// Uncorrected magic serves only to find startC, the start of the strongest cluster.
		for(n=0;n<clusters.size();n++){
			c=clusters.get(n);
			c.makeMagic(cInfo.avgLen);
			magic=c.getMagicNumber();
			if(magic>maxM){
				startC=c.startX;
				maxM=magic;
				refNode=c.parentNode;
			}
		}
		int spanC=htmlXmax-deltaX;
		double maxMagic=-1.0;
		double totalMagic=0.0;
		double totalL=0;
		int refDepth=0;
		int refStruct=0;
		int refCluster=0;
		int refLen=0;
		// Corrected magic picks the reference cluster, whose depth, struct index, parent and
		// length drive inclusion.
		for(n=0;n<clusters.size();n++){
			c=clusters.get(n);
			c.correctMagic(startC,spanC);
			magic=c.getMagicNumber();
			totalMagic+=(magic*c.getsumL());
			totalL+=c.getsumL();
			// another criterium: get the cluster with the highest corrected magic number:
			if(magic>maxMagic){
				refDepth=c.depth;
				refStruct=c.parentStruct;
				refNode=c.parentNode;
				maxMagic=magic;
				refCluster=n;
				refLen=c.sumL;
			}
		}
		double cAvgMagic=totalMagic/totalL;
		double proportion=sumL*1.0/htmlLength;
		double threshold=filterLevel*1.0/100.0;
		// seek for threshold:
		if(proportion<threshold) proportion=threshold;
		// Example: max 8, mean 3, text share 0.02 raised to 0.04 by level 4 gives 0.2.
		double dReqMagic=(maxMagic-cAvgMagic)*proportion;
		include=new boolean[clusters.size()];
		for(nc=0;nc<clusters.size();nc++){
			c=clusters.get(nc);
			// The base requirement is multiplied by the squared depth difference and the struct
			// factor: depth off by 2 and a dissimilar parent 3 indexes later give 4*4 = 16.
			int depthFactor=(refDepth-c.depth)*(refDepth-c.depth);
			if(depthFactor==0) depthFactor=1;
			int structFactor=1;
			// if cluster has len longer than 75% of refLen just suppose it's dependent.
			if(c.sumL>refLen*0.75) structFactor=1;
			else if(!similar(refNode,c.parentNode)){
				// deal with text nodes replication: larger distance.
				structFactor=(refStruct-c.parentStruct+1)*(refStruct-c.parentStruct+1);
			} else {
				// symmetric
				structFactor=refStruct-c.parentStruct+1;
				if(structFactor<0) structFactor*=-1;
			}
			if(structFactor==0) structFactor=1;
			include[nc]=c.getMagicNumber()>=(dReqMagic*depthFactor*structFactor);
		}
		StringBuilder htmlText=new StringBuilder(4096);
		StringBuilder allText=new StringBuilder(4096);
		HTMLNode prevNode=null;
		int stop=0;
		
		// allText takes every cluster. theText takes included clusters plus an excluded one
		// between two included neighbours with similar parents; after two excluded, unrescued
		// clusters past refCluster nothing more is added, and a rescue resets that count.
		for(nc=0;nc<clusters.size();nc++){
			c=clusters.get(nc);
			String clusterText=Utils.compressWhiteSpace(c.toString());
			allText.append(clusterText);
			allText.append("\n\n");
			if(include[nc] && stop<2){
				textFragments.add(new TextFragment(clusterText,nc,c.parentStruct,c.depth));
				htmlText.append(clusterText);
				htmlText.append("\n\n");
			} else if(stop<2){
				if(nc>0 && nc<clusters.size()-1){
					if(include[nc-1] && include[nc+1] 
						&& similar(prevNode,c.parentNode) && similar(c.parentNode,clusters.get(nc+1).parentNode)){
						textFragments.add(new TextFragment(clusterText,nc,c.parentStruct,c.depth));
						htmlText.append(clusterText);
						htmlText.append("\n\n");
						stop=0;
					} else if(nc>refCluster) stop++;
				}
			}
			// prevNode is the parent of cluster nc-1 on the next pass.
			prevNode=c.parentNode;
		}
		this.theText=htmlText.toString();
		this.roughText=allText.toString();
		return true;
	}

}
