/*
 * Contract for storing, looking up, deleting and listing nonces, keyed by their identifier string.
 */
package bingo.sso.client.openid.utils;

import java.util.Collection;

/**
 * nonce 注册服务
 */
public interface INonceRegistry {

    public void addNonce(INonce nonce);

    public INonce getNonce(String id);

    public boolean deleteNonce(String id);
    
    public Collection getNonces();

}
