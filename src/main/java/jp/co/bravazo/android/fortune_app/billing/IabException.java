package jp.co.bravazo.android.fortune_app.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
	/**
	 * Every constructor sets this through the chain, so getResult returns the result that built
	 * this exception.
	 */
	IabResult mResult;

	public IabException(IabResult r) {
	    this(r, null);
	}
	public IabException(int response, String message) {
	    this(new IabResult(response, message));
	}
	public IabException(IabResult r, Exception cause) {
	    // The result's message becomes the exception message, so r must not be null.
	    super(r.getMessage(), cause);
	    mResult = r;
	}
	public IabException(int response, String message, Exception cause) {
	    this(new IabResult(response, message), cause);
	}

	/** Returns the IAB Result (error) that this exception signals. */
	public IabResult getResult() { return mResult; }
}
