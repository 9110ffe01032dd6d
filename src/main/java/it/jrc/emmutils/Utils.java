package it.jrc.emmutils;

/** Text utilities.
 *
 */
public class Utils {
	/** Maximum length of a description. */
	private static final int DESCRIPTION_LEN=300;
	
	/** Turn every run of white space into one space and trim.
	 * 
	 * @param s Text.
	 * @return Compressed text.
	 */
	public static String compressWhiteSpace(String s){
		return s.replaceAll("\\s+"," ").trim();
	}
	/** Make a description (summary) of a text: its leading whole sentences within 300 characters.
	 * 
	 * @param text Text.
	 * @return Description.
	 */
	public static String getDescription(String text){
		String s=compressWhiteSpace(text);
		if(s.length()<=DESCRIPTION_LEN) return s;
		int end=0;
		char c;
		// a sentence ends in '.', '!' or '?' followed by a space
		for(int i=0;i<DESCRIPTION_LEN;i++){
			c=s.charAt(i);
			if((c=='.' || c=='!' || c=='?') && s.charAt(i+1)==' ') end=i+1;
		}
		// first sentence too long: cut it at the last space
		if(end==0) end=s.lastIndexOf(' ',DESCRIPTION_LEN-1);
		if(end<=0) end=DESCRIPTION_LEN;
		return s.substring(0,end);
	}
}
