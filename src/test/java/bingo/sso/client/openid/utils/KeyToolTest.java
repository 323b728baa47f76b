package bingo.sso.client.openid.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.Test;

public class KeyToolTest {

	@Test
	public void printsAKeyPairThatSignsAndVerifies() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			KeyTool.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String[] lines = out.toString("UTF-8").split("\\r?\\n");
		PrivateKey privateKey = Signature.decodePrivateKey(lines[1]);
		PublicKey publicKey = Signature.decodePublicKey(lines[5]);

		String signature = Signature.sign(privateKey, "identity:bob\n");
		assertTrue(Signature.verify(publicKey, "identity:bob\n", signature));
		assertFalse(Signature.verify(publicKey, "identity:eve\n", signature));
	}
}
