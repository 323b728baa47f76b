/*
 * Defines the strings shared by the client: openid.mode values, error codes, keys of the
 * provider's colon-separated replies, and request parameter names. The unprefixed names such as
 * return_to label lines of signed text and entries of the openid.signed list. Adding "openid." to
 * them gives the request parameter name, which is how RelyingParty rebuilds the signed text when
 * it verifies a response.
 */
package bingo.sso.client.openid;

/**
 *OPENID等协议的常用常量. <br/>
 * 
 */
public class Constants {
	// openid 请求模型
	public final static String MODE_ERROR                    = "error";
	/**
	 * ASSOCIATE and CHECK_SERVER_STATUS are combined with openid.mode into the bodies RelyingParty
	 * posts directly to the provider.
	 */
	public final static String MODE_INVALIDATE_HANDLE        = "invalidate_handle";
	public final static String MODE_CHECK_SERVER_STATUS        = "check_server_status";
	public final static String MODE_ASSOCIATE                = "associate";
	public final static String MODE_CHECKID_SETUP            = "checkid_setup";
	public final static String MODE_CHECKID_IMMEDIATE        = "checkid_immediate";
	public final static String MODE_CHECKID_RESP             = "id_res";
	public final static String MODE_SETUP_NEED_RESP          = "setup_needed";
	public static final String MODE_CHECKID_CANCEL           = "cancel";
	public static final String MODE_LOGOUT           = "logout";
	public static final String MODE_LOGOUT_RES           = "logout_res";
	public static final String MODE_GW_ID_CHECKED			= "gw_id_checked";

	/**
	 * Error codes carried by error_code; requestAssociation turns any error_code in a reply into
	 * an OpenIdException reading "code:error".
	 */
	public static final String ERROR_SERVER_EXCEPTION            = "server_error";
	public static final String ERROR_INVALID_REQUEST  = "bad_request";	
	public static final String ERROR_ASSOC_EXPIRED  = "assoc_expired";
	
	// 关联请求和关联响应参数名称常量
	public final static String ASSOC_HANDLE     = "assoc_handle";
	/**
	 * Keys read from associate reply lines of the form key:value; expires_in is given in seconds
	 * and mac_key is passed to Signature.decode.
	 */
	public final static String EXPIRES_IN       = "expires_in";
	public final static String MAC_KEY          = "mac_key";
	public final static String SERVICE_URL      = "service_url";
	public final static String SECRET_KEY       = "secret_key";
	public final static String SECRET_ALG		= "secret_alg";
	public final static String SERVICES			= "services";
	public final static String RETURN_TO        = "return_to";
	public final static String ERROR            = "error";
	public final static String ERROR_CODE       = "error_code";
	public final static String IDENTITY         = "identity";
	public final static String RESP_NONCE       = "response_nonce";
	public final static String LOGOUT_URL       = "logout_url";	
	/**
	 * The ext.* names appear in openid.signed; the verifier looks each one up with the prefix,
	 * e.g. ext.login_view_type becomes openid.ext.login_view_type.
	 */
	public final static String EXT_LOGIN_VIEW_TYPE       = "ext.login_view_type";
	public final static String EXT_SESSIONID       = "ext.sessionid";
	public final static String EXT_LOGIN_URL       = "ext.login_url";
	// 验证请求和验证结果参数称常量
	public final static String INVLIDATE_HANDLE = "openid.invalidate_handle";
	public final static String OPENID_MODE         = "openid.mode";
	public final static String OPENID_SERVICE_URL  = "openid.service_url";
	public final static String OPENID_LOGOUT_URL  = "openid.logout_url";
	public final static String OPENID_ASSOC_HANDLE = "openid.assoc_handle";
	public final static String OPENID_RETURN_TO    = "openid.return_to";
	public final static String OPENID_IDENTITY     = "openid.identity";
	public final static String OPENID_RESP_NONCE   = "openid.response_nonce";
	public final static String OPENID_SIGNED       = "openid.signed";
	public final static String OPENID_SIGN         = "openid.sig";
	public final static String DIRECT_COMMUNICATE       = "direct";
	public final static String INDIRECT_COMMUNICATE       = "indirect";
	/**
	 * Prefix of attribute values; authenitcate strips it, so openid.ax.value.email is stored under
	 * the key email.
	 */
	public final static String OPEINID_AX_VALUE_RREFIX   = "openid.ax.value.";
	public static final String OPENID_EXT_AUTHTYPE  = "openid.ext.auth_type";
	public static final String OPENID_EXT_PRE_OPEINID_MODE = "openid.ext.pre_openid_mode";
	public static final String OPENID_EXT_LOGIN_URL = "openid.ext.login_url";
	public static final String OPENID_EXT_LOGIN_VIEW_TYPE = "openid.ext.login_view_type";
	/**
	 * Values for the login view type parameter sent in authentication URLs.
	 */
	public static final String LOGIN_VIEW_TYPE_BUILT_IN = "built-in";
	public static final String LOGIN_VIEW_TYPE_CUSTOM_BUILT = "custom-built";
	public static final String OPENID_EXT_SESSIONID = "openid.ext.sessionid";
	/**
	 * Sent with every associate request, read from the configuration keys app_id and app_password.
	 */
	public static final String OPENID_EXT_APP_ID		= "openid.ext.app_id";
	public static final String OPENID_EXT_APP_PASSWORD	= "openid.ext.app_password";
}
