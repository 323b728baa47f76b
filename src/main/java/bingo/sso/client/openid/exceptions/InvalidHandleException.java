package bingo.sso.client.openid.exceptions;

public class InvalidHandleException extends OpenIdException {
	private static final long serialVersionUID = -1894062370858741305L;

	public InvalidHandleException(String message) {
		super(message);
	}
}
