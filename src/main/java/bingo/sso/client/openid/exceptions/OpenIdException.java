/*
 * Unchecked base exception for the OpenID client; each constructor passes its message and cause
 * straight to RuntimeException.
 */
package bingo.sso.client.openid.exceptions;

public class OpenIdException extends RuntimeException {
	private static final long serialVersionUID = -6587791033021399598L;

	public OpenIdException() {
		super();
	}

	public OpenIdException(String message) {
		super(message);
	}

	public OpenIdException(Throwable cause) {
		super(cause);
	}

	public OpenIdException(String message, Throwable cause) {
		super(message, cause);
	}
}
