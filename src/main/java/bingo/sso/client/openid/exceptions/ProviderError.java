/*
 * Unchecked error carrying a provider's error text and an optional error code. The two-argument
 * form builds the message as error_code:<code>,error:<text> and keeps both raw values for the
 * getters.
 */
package bingo.sso.client.openid.exceptions;

public class ProviderError extends OpenIdException {
	private static final long serialVersionUID = 3472767317174640650L;
	protected String error;
	protected String errorCode;
	
	ProviderError(){}
	
	public ProviderError(String error) {
		super(error);
		this.error = error;
	}
	
	public ProviderError(String error, String errorCode) {
		this("error_code:" + errorCode + ",error:" + error);
		this.error = error;
		this.errorCode = errorCode;
	}
	
	public String getError() {
		return error;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
}
