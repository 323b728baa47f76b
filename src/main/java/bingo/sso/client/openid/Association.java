/*
 * Holds the result of an associate exchange with the provider: a handle, a MAC key, a lifetime in
 * milliseconds, a creation timestamp and an early-expiry margin. isExpired combines these so the
 * association is renewed before the provider's deadline. RelyingParty stores it in the instance
 * and, in cluster mode, as a session attribute.
 */
package bingo.sso.client.openid;

import java.io.Serializable;

import javax.crypto.SecretKey;

/**
 * OPENID协议：交互模式为indirect时客户端与服务进行协商的结果。<br>
 * 
 * openid请求mode=associate时将交互协商确立一个Association对象(使用键值协议传递)，它包括handle和mackey，
 * 它们分别由服务端生成。前者是客户端使用的key后者用于签名和验证签名。<br>
 * 
 */
public class Association implements Serializable {
	private static final long serialVersionUID = -8470364060183315425L;

	/**
	 * 
	 * handle - 生成自然的Association的OpenId的引用。持久的或web-usable的属性。
	 * 
	 */
	protected String  handle;
	/**
	 * 
	 * expires - 从协商后所能使用Association的时长(毫秒)。从creationTime计算的时间应该小于该值。
	 * 
	 */
	protected long    expires;
	protected SecretKey mackey;

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	/**
	 * Defaults to the moment the object is built, so the lifetime counts from then unless
	 * setCreationTime overrides it.
	 */
	protected long    creationTime = System.currentTimeMillis();
	protected long adjustTime;

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		   
		this.expires = expires;
	}

	public SecretKey getMackey() {
		return mackey;
	}

	public void setMackey(SecretKey mackey) {
		this.mackey = mackey;
	}

	public long getCreationTime() {
		return creationTime;
	}



	public long getAdjustTime() {
		return adjustTime;
	}

	public void setAdjustTime(long adjustTime) {
		this.adjustTime = adjustTime;
	}

	public boolean isExpired() {
		// Example: with expires 3600000 and adjustTime 600000, an association created at T counts
		// as expired from T+3000000 on, ten minutes early.
		return (creationTime + expires - adjustTime) <= System.currentTimeMillis();
	}
}
