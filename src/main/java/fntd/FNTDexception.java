package fntd;

/** Raised when an FNTD analysis cannot run; its message says why. */
public class FNTDexception extends Exception {
	private static final long serialVersionUID = 1L;

	/** Creates the exception with its message. */
	public FNTDexception(final String message) {
		// The plugin shows this message in an error dialog.
		super(message);
	}
}
