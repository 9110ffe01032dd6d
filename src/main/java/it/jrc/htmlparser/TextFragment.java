/*
 * Holds the text of one kept cluster with its ordinal, structural group index and tree depth;
 * equality allows small differences in position, so the hash uses the text alone to stay
 * consistent with equals.
 */
package it.jrc.htmlparser;

public class TextFragment {
	String theText;
	int ordinal;
	int parentStruct;
	int depth;
	public TextFragment(String text,int n,int parent,int d){
		this.theText=text;
		this.ordinal=n;
		this.parentStruct=parent;
		this.depth=d;
	}
	@Override
	public boolean equals(Object other){
		boolean result=false;
		if(other instanceof TextFragment){
			TextFragment tf=(TextFragment)other;
			// Same text with struct 5 vs 7 and depth 3 vs 4 counts as equal; struct 5 vs 8 does
			// not.
			if(this.theText.equals(tf.theText) && Math.abs(this.parentStruct-tf.parentStruct)<3){
				result=Math.abs(this.depth-tf.depth)<2;
			}
		}
		return result;
	}
	@Override
	public int hashCode(){
		return this.theText.hashCode();
	}
	
	public String getText(){
		return this.theText;
	}
	@Override
	public String toString(){
		return this.theText+" | n="+this.ordinal+" struct="+this.parentStruct+" depth="+this.depth;
	}
	/** Empty command-line entry point.
	 * @param args Command-line args.
	 */
	public static void main(String args[]){
	}
}
