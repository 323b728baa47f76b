/*
 * Adds an association handle and a return-to URL to the verified user data of Authentication, as
 * plain properties with no checks.
 */
package bingo.sso.client.openid;

public class GatewayAuthentication extends Authentication {

	private static final long serialVersionUID = 7983921143339953690L;

	protected String handle;
	protected String returnTo;
	
	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getReturnTo() {
		return returnTo;
	}

	public void setReturnTo(String returnTo) {
		this.returnTo = returnTo;
	}

}
