/*
 * Benchmarks LeastParser against the JDK DOM parser on one XML file and prints how long each
 * takes. main reads the arguments, the constructor loads the file text once, and run times nloops
 * parse-and-serialize rounds with each parser over that same text, then prints the ratio.
 */
package mdh.xmlbenchmark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mdh.leastxml.LeastParser;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLBenchmark {
    private int nloops;
    private String xmltext;

    /**
     * Exits with status 1, so callers in main need no return after calling it.
     */
    private static void usage() {
	System.err.println("Usage: XMLBenchmark [-loops NLOOPS] FILENAME.XML");
	System.exit(1);
    }

    public static void main(String[] args) throws Exception {
	File filename = null;
	int nloops = 10000;
	// Any option other than "-loops", or a second file name, ends in usage; for example "-loops
	// 500 a.xml" sets nloops to 500.
	for (int i = 0; i < args.length; i++) {
	    String k = args[i];
	    if (k.startsWith("-")) {
		if (k.equals("-loops")) {
		    // The pre-increment consumes the value argument, and a trailing "-loops" with no value
		    // calls usage.
		    if (++i >= args.length) usage();
		    nloops = Integer.parseInt(args[i]);
		} else {
		    usage();
		}
	    } else if (filename == null) {
		filename = new File(k);
	    } else {
		usage();
	    }
	}
	if (filename == null) usage();
	new XMLBenchmark(filename, nloops).run();
    }

    public XMLBenchmark(File file, int nloops)
	throws IOException
    {
	this.nloops = nloops;
	BufferedReader reader = new BufferedReader(new FileReader(file));
	// The file length only sets the starting capacity; readLine drops line endings and each line
	// gets '\n', so CRLF input becomes LF.
	StringBuffer sb = new StringBuffer((int)file.length());
	String line;
	while ((line = reader.readLine()) != null) {
	    sb.append(line).append('\n');
	}
	reader.close();
	this.xmltext = sb.toString();
    }

    public void run()
	throws Exception
    {
	System.out.println("Running "+this.nloops+" loops:");
	// Both comparisons run twice, so the second pass runs after classes are already loaded.
	for (int j = 0; j < 2; j++) {
	    long t0 = System.currentTimeMillis();
	    for (int i = 0; i < this.nloops; i++) {
		// The string is discarded; it exists so serialization cost is timed, matching docToString
		// in the DOM loop.
		String s = (new LeastParser()).parse(this.xmltext).toString();
	    }
	    long t1 = System.currentTimeMillis();
	    long t2 = t1 - t0;
	    System.out.println("LeastXML took "+t2+" ms");

	    long t3 = System.currentTimeMillis();
	    for (int i = 0; i < this.nloops; i++) {
		// The factory and builder are created inside the loop, so their setup counts toward the
		// DOM time.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the input document
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new InputSource(new StringReader(this.xmltext)));
		String s = docToString(doc);
	    }
	    long t4 = System.currentTimeMillis();
	    long t5 = (t4 - t3);
	    System.out.println("javax.xml DOM took "+t5+" ms");
	    // DOM time divided by LeastXML time: 3000 ms against 1000 ms prints 3.0; a t2 of 0 gives
	    // Infinity, not an exception, since the division is in double.
	    System.out.println("LeastXML is "+((double)t5)/t2+"x faster!");
	}
    }

    /**
     * Serializes the document to a string through a default Transformer.
     */
    private String docToString(Document doc)
	throws TransformerException
    {
	DOMSource domSource = new DOMSource(doc);
	StringWriter writer = new StringWriter();
	StreamResult out = new StreamResult(writer);
	TransformerFactory tf = TransformerFactory.newInstance();
	Transformer transformer = tf.newTransformer();
	transformer.transform(domSource, out);
	return writer.toString();
    }
}
