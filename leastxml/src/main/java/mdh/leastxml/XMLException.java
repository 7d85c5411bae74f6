package mdh.leastxml;

/** A possible one-and-only XML Exception.  This class implements no
 * special interfaces.
 */
public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Passes "" rather than null, so getMessage() returns an empty string.
	 */
	public XMLException() {
		super("");
	}
	public XMLException(String s, Throwable throwable) {
		super(s, throwable);
	}
	public XMLException(String s) {
		super(s);
	}
	public XMLException(Throwable throwable) {
		super("", throwable);
	}

}
