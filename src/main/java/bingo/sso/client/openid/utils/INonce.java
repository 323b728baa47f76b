/*
 * Contract for a nonce: an identifier, a timestamp value, and expiry checks.
 */
package bingo.sso.client.openid.utils;

import java.util.Date;

public interface INonce {

    public String getId();

    public String getNonce();

    public boolean isExpired();

    public void expire();

    public Date getNonceTime();
}
