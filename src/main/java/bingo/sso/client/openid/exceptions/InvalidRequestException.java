package bingo.sso.client.openid.exceptions;

public class InvalidRequestException extends OpenIdException {
	private static final long serialVersionUID = 5214573062196617402L;

	public InvalidRequestException(String message) {
		super(message);
	}
}
