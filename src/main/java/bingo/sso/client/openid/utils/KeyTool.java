/*
 * Command-line entry point that makes a new key pair through Signature and prints both halves as
 * Base64 text.
 */
package bingo.sso.client.openid.utils;

public final class KeyTool {

    public static final String ALGORITHM_DSA = "DSA";
    public static final String ALGORITHM_RSA = "RSA";
    public static final int DEFAULT_LENGTH = 1024;

    public static void main(String[] args) {
        // Index 0 holds the private key and index 1 the public key, matching the print order
        // below.
        String[] keys = Signature.generateBase64KeyPair();

        System.out.println("private key : ");
        System.out.println(keys[0]);
        System.out.println("");
        System.out.println("");
        System.out.println("public  key : ");
        System.out.println(keys[1]);
    }
}
