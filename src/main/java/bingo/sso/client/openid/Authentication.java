/*
 * Carries what a verified response proved: identity, nonce string and time, auth type and a map of
 * attribute values, filled by RelyingParty.authenitcate. The map is created on first read, so
 * getUserProperties never returns null.
 */
package bingo.sso.client.openid;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 认证后的用户信息，这类信息一般来自于对openid的认证成功返回信息
 *
 */
public class Authentication implements Serializable {
	private static final long serialVersionUID = -8470364060183315425L;
	protected String identity;
	protected String nonceString;
	protected Date nonceTime;
	
	protected String authType;
	
	/**
	 * AX属性
	 */
	protected Map userProperties;

	
	public String getIdentity() {
		return identity;
	}
	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getAuthType() {
		return authType;
	}
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	public String getNonceString() {
		return nonceString;
	}
	public void setNonceString(String nonceString) {
		this.nonceString = nonceString;
	}
	public Date getNonceTime() {
		return nonceTime;
	}
	public void setNonceTime(Date nonceTime) {
		this.nonceTime = nonceTime;
	}
	public String getUserProperty(String propertyName) {
		// Returns null for an absent name; a non-String value in the map makes the cast throw
		// ClassCastException.
		return (String) getUserProperties().get(propertyName);
	}
	public Map getUserProperties() {
		// After setUserProperties(null), the next read installs a fresh empty map.
		if (null == userProperties) {
			userProperties = new HashMap();
		}
		return userProperties;
	}
	public void setUserProperties(Map userProperties) {
		this.userProperties = userProperties;
	}

}
