/*
 * Runs the command-line Extract example in its own Java process on a temporary copy of the shared
 * test page, and checks that it exits with status 0 and prints the shared expected main text.
 */
package it.jrc.htmlparser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ExampleTest {
	@Test
	public void printsMainText() throws Exception {
		Path page=Files.createTempFile("page",".html");
		Files.writeString(page,TextFilterTest.PAGE,StandardCharsets.UTF_8);
		// Uses the running JVM in source-file mode with a relative class path, so the test must
		// run from the project root.
		Process p=new ProcessBuilder(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java",
			"-cp","target/classes","example/Extract.java",page.toString()).redirectErrorStream(true).start();
		String out=new String(p.getInputStream().readAllBytes(),StandardCharsets.UTF_8);
		assertEquals(0,p.waitFor());
		assertEquals(TextFilterTest.TEXT,out.trim());
		Files.delete(page);
	}
}
