import it.jrc.htmlparser.HTMLDocument;
import it.jrc.htmlparser.TextFilter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Print the main text of the HTML file named on the command line. */
public class Extract {
	public static void main(String args[]) throws Exception {
		HTMLDocument doc=new HTMLDocument(Files.readString(Path.of(args[0]),StandardCharsets.UTF_8));
		TextFilter filter=new TextFilter();
		filter.parse(doc,null);
		System.out.println(filter.getPlainText());
	}
}
