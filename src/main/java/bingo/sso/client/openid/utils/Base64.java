package bingo.sso.client.openid.utils;

/**
 * Base64编码工具类，由JDK的java.util.Base64完成编解码
 */
public class Base64 {

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * 解码，可跨多行（如从web.xml中粘贴的密钥保留了换行）
	 */
	public static byte[] decode(String encoded) {
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}
}
