/*
 * Wraps the JCA for two signing schemes: DSA key pairs signing text with SHA1withDSA, and HMAC
 * secret keys signing text with the key's own MAC algorithm. Keys and signatures travel as Base64
 * strings through the Base64 helper. The HMAC key generator, the DSA key pair generator and the
 * DSA key factory are built once in the static block and shared by every call. Text is encoded as
 * UTF-8 before signing or verifying.
 */
package bingo.sso.client.openid.utils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数字签名工具类
 */
public class Signature {
	public static final String ALGORITHM_HMAC_SHA1 = "HmacSHA1";
	public static final String ALGORITHM_HMAC_SHA256 = "HmacSHA256";

	public static final String ALGORITHM_KEYPAIR_RSA = "RSA";
	public static final String ALGORITHM_KEYPAIR_DSA = "DSA";
	/**
	 * Drives both the key pair generator and the key factory, so keys passed to the decode methods
	 * must be DSA keys.
	 */
	public static final String DEFAULT_KEYPAIR_ALGORITHM = ALGORITHM_KEYPAIR_DSA;
	public static final int DEFAULT_KEYPAIR_LENGTH = 1024;

	private static final KeyGenerator sha1;
	/**
	 * 160 bits matches the SHA-1 output length.
	 */
	private static final int SHA1_KEY_SIZE = 160;
	private static final String TEXT_ENCODING = "UTF-8";

	private static final KeyPairGenerator dsa;
	private static final KeyFactory dsaFactory;

	static {
		try {
			sha1 = KeyGenerator.getInstance(ALGORITHM_HMAC_SHA1);
			sha1.init(SHA1_KEY_SIZE);

			dsa = KeyPairGenerator.getInstance(DEFAULT_KEYPAIR_ALGORITHM);
			// Sets 1024-bit DSA keys, with a new SecureRandom as the source of randomness.
			dsa.initialize(DEFAULT_KEYPAIR_LENGTH, new java.security.SecureRandom());
			dsaFactory = KeyFactory.getInstance(DEFAULT_KEYPAIR_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// Throwing from a static initializer makes class loading fail with
			// ExceptionInInitializerError, so no method can run without these algorithms.
			throw new RuntimeException(e);
		}
	}

	// ////////////////////////// 非对称加密 ///////////////////////////////

	/**
	 * 生成密钥对
	 * 
	 * @return KeyPair
	 */
	public static KeyPair generateKeyPair() {
		return dsa.genKeyPair();
	}

	public static String[] generateBase64KeyPair() {
		KeyPair keys = generateKeyPair();
		String[] base64keys = new String[2];

		// getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key,
		// the forms decodePrivateKey and decodePublicKey read.
		base64keys[0] = Base64.encodeBytes(keys.getPrivate().getEncoded());
		base64keys[1] = Base64.encodeBytes(keys.getPublic().getEncoded());

		return base64keys;
	}

	// ///////////////////////////// 对称加密 /////////////////////////////////

	public static final SecretKey sha1key() {
		// Gives a new random 160-bit HmacSHA1 key on each call; encode stores it as text and
		// decode restores it.
		return sha1.generateKey();
	}

	/**
	 * 编码 HmacSHA1, HmacSHA256 密钥
	 */
	public static String encode(SecretKey key) {
		return Base64.encodeBytes(key.getEncoded());
	}

	/**
	 * 解码 HmacSHA1 密钥
	 * 
	 * @param encodedKey
	 * @return SecretKey
	 */
	public static SecretKey decode(String encodedKey) {
		// The key is always labelled HmacSHA1, so an HmacSHA256 key saved with encode must be
		// rebuilt through decodeFromBytes with ALGORITHM_HMAC_SHA256.
		return decodeFromBytes(Base64.decode(encodedKey), ALGORITHM_HMAC_SHA1);
	}

	/**
	 * 解码字节数组
	 * 
	 * @param key
	 * @param algorithm
	 * @return SecretKey
	 */
	public static SecretKey decodeFromBytes(byte[] key, String algorithm) {
		// SecretKeySpec throws IllegalArgumentException for null or empty bytes and otherwise
		// accepts any length.
		return new SecretKeySpec(key, algorithm);
	}

	/**
	 * 解码DSA私钥 使用前需先将 byte[] 用base64编码后储存
	 * 
	 * @param encodedKey
	 * @return PrivateKey
	 */
	public static PrivateKey decodePrivateKey(String encodedKey) {
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(encodedKey));
		try {
			// Bytes that are not a valid PKCS#8 DSA key come out as a RuntimeException that keeps
			// the InvalidKeySpecException as its cause.
			return dsaFactory.generatePrivate(spec);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 解码DSA公钥, 使用前需先将 byte[] 用base64编码后储存
	 * 
	 * @param encodedKey
	 * @return PublicKey
	 */
	public static PublicKey decodePublicKey(String encodedKey) {
		X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(encodedKey));
		try {
			return dsaFactory.generatePublic(spec);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 使用 DSA 私钥签名
	 * 
	 * @param privateKey
	 * @param plain
	 * @return signature
	 */
	public static String sign(PrivateKey privateKey, String plain) {
		try {
			// A new Signature object is made on each call, so concurrent callers share no signing
			// state.
			java.security.Signature signing = java.security.Signature.getInstance("SHA1withDSA");
			// DSA signing uses fresh randomness, so signing the same text twice gives different
			// strings; check signatures with verify, not by string equality.
			signing.initSign(privateKey, new SecureRandom());
			signing.update(plain.getBytes(TEXT_ENCODING));
			byte[] signature = signing.sign();
			return Base64.encodeBytes(signature);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 使用 DSA 公钥验证
	 * 
	 * @param publicKey
	 * @param plain
	 * @param signature
	 * @return verify
	 */
	public static boolean verify(PublicKey publicKey, String plain, String signature) {
		try {
			java.security.Signature verifier = java.security.Signature.getInstance("SHA1withDSA");
			verifier.initVerify(publicKey);
			verifier.update(plain.getBytes(TEXT_ENCODING));
			// Returns false for a signature that does not match; a bad key or malformed input
			// throws RuntimeException instead.
			return verifier.verify(Base64.decode(signature));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 签名
	 * 
	 * @param key
	 *            SecretKey
	 * @param data
	 *            String
	 * @return signature
	 */
	public static String sign(SecretKey key, String data) {
		try {
			byte[] bytes = data.getBytes(TEXT_ENCODING);
			// The MAC algorithm comes from the key itself, so an HmacSHA1 key gives a 20-byte MAC
			// and an HmacSHA256 key a 32-byte one.
			Mac mac = Mac.getInstance(key.getAlgorithm());
			mac.init(key);
			byte[] signature = mac.doFinal(bytes);
			return Base64.encodeBytes(signature);
		} catch (Exception e) {
			// Any failure, including an algorithm the key names but the platform lacks, is
			// rethrown with the fixed message "sign error".
			throw new RuntimeException("sign error", e);
		}
	}

}
