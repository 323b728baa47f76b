package bingo.sso.client.openid.exceptions;

public class VerifyException extends OpenIdException {
	private static final long serialVersionUID = 2605481369715306317L;

	public VerifyException() {
		super();
	}

	public VerifyException(String message) {
		super(message);
	}

	public VerifyException(Throwable cause) {
		super(cause);
	}

	public VerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
