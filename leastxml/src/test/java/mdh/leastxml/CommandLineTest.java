/*
 * Runs LeastParser's and XMLBenchmark's main methods on a small XML file and checks what they
 * print to standard output, captured as UTF-8 text.
 */
package mdh.leastxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import mdh.xmlbenchmark.XMLBenchmark;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two command-line tools, run through their main methods on a file. */
public class CommandLineTest {

	/**
	 * Lets main methods that throw checked exceptions be passed as method references.
	 */
	interface Main {
		void run(String[] args) throws Exception;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(Main main, String... options) throws Exception {
		File f = tmp.newFile("t.xml");
		Files.writeString(f.toPath(), "<doc a=\"1\">\n<item/>hi</doc>");
		// The file path goes after the options as the last argument.
		String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = f.getPath();
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			main.run(args);
		} finally {
			// Restored in finally, so a failing main doesn't leave output captured for later
			// tests.
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	@Test
	public void leastParserTokPrintsTheListing() throws Exception {
		assertEquals("<doc\n=a=\"1\"\n  $\n  /item\n  \"hi\"\n>doc\n",
			run(LeastParser::main, "-tok"));
	}

	@Test
	public void benchmarkPrintsItsTimings() throws Exception {
		String out = run(XMLBenchmark::main, "-loops", "1");
		assertTrue(out, out.startsWith("Running 1 loops:\nLeastXML took "));
		// Splitting on the DOM-timing line and counting the pieces minus one shows that the line
		// appears exactly twice.
		assertEquals(out, 2, out.split("javax.xml DOM took \\d+ ms\nLeastXML is ").length - 1);
	}
}
