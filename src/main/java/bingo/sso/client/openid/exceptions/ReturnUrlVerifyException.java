/*
 * Subtype of VerifyException for a failed return URL check; every constructor forwards its message
 * and cause unchanged to the parent.
 */
package bingo.sso.client.openid.exceptions;

public class ReturnUrlVerifyException extends VerifyException {
	private static final long serialVersionUID = 7918874254792092759L;

	public ReturnUrlVerifyException() {
		super();
	}

	public ReturnUrlVerifyException(String message) {
		super(message);
	}

	public ReturnUrlVerifyException(Throwable cause) {
		super(cause);
	}

	public ReturnUrlVerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
