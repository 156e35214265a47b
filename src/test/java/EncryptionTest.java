/*
 * Drives the Encryption plugin through a fresh Host, checking its XTEA and RSA actions against
 * Bouncy Castle and the JCE. XTEAHelper and RSAHelper keep their keys in static singletons, so
 * forgetKeys clears both before each test. Encrypted frames come back in Base64: the 64 bytes
 * taken from offset 6 are written from byte 19 on, and the rest of the frame is kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

	/**
	 * This is 6 + 150 = 156 bytes long, so the XTEA output at 19..82 and the RSA block at 19..146
	 * both fit inside it.
	 */
	private static final String FRAME = "frame:" + "0123456789".repeat(15);
	/**
	 * 16 bytes, the 128-bit key XTEA needs.
	 */
	private static final String KEY = "0123456789abcdef";

	private final Host host = new Host();

	// the helpers are singletons: each test starts with no key set
	@Before
	public void forgetKeys() throws Exception {
		for (Class<?> helper : new Class<?>[] { XTEAHelper.class, RSAHelper.class }) {
			Field instance = helper.getDeclaredField("instance");
			instance.setAccessible(true);
			// Setting the static field to null makes the next getInstance call build a helper with
			// no key.
			instance.set(null, null);
		}
	}

	private CallbackContext call(String action, Object... args) throws Exception {
		return host.call("Encryption", action, new JSONArray(args));
	}

	private static String base64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	@Test
	public void xteaKeyIsEmptyUntilSet() throws Exception {
		// Before setXTEA the key reads as an empty string, not as an error.
		assertEquals("", call("getXTEA").message);
		assertEquals("XTEA key set", call("setXTEA", KEY).message);
		assertEquals(KEY, call("getXTEA").message);
	}

	@Test
	public void createAndSetXTEASetsARandomKey() throws Exception {
		String key = call("createAndSetXTEA").message;
		// The created key is 16 letters or digits, and the plugin keeps it as the current key.
		assertTrue(key, key.matches("[A-Za-z0-9]{16}"));
		assertEquals(key, call("getXTEA").message);
	}

	@Test
	public void encrXTEAWritesTheEncryptedBytesFromByte19() throws Exception {
		call("setXTEA", KEY);
		byte[] frame = Base64.decode(call("encrXTEA", FRAME, 6).message);
		byte[] expected = FRAME.getBytes();
		XTEAEngine xtea = new XTEAEngine();
		xtea.init(true, new KeyParameter(KEY.getBytes()));
		// Eight blocks: source offsets 6, 14, …, 62 go to targets 19, 27, …, 75. Bytes 0..18 and
		// 83 onward keep the plain frame.
		for (int i = 0; i < 64; i += 8) {
			xtea.processBlock(FRAME.getBytes(), 6 + i, expected, 19 + i);
		}
		assertArrayEquals(expected, frame);
	}

	@Test
	public void xteaDecryptUndoesEncrXTEA() throws Exception {
		call("setXTEA", KEY);
		byte[] frame = Base64.decode(call("encrXTEA", FRAME, 6).message);
		// Decrypting bytes 19..82 gives back FRAME's characters 6..69.
		assertEquals(FRAME.substring(6, 70), new String(XTEAHelper.getInstance().decrypt(Arrays.copyOfRange(frame, 19, 83))));
	}

	@Test
	public void setRSAThenGetRSAGivesTheKey() throws Exception {
		KeyPair pair = rsaKeyPair();
		assertEquals("RSA Key set", call("setRSA", base64(pair.getPublic().getEncoded())).message);
		X509EncodedKeySpec key = new X509EncodedKeySpec(pair.getPublic().getEncoded());
		// getRSA answers with the toString of the parsed public key.
		assertEquals(KeyFactory.getInstance("RSA").generatePublic(key).toString(), call("getRSA").message);
	}

	@Test
	public void encrRSAIsRawRSAUnderTheSetKey() throws Exception {
		KeyPair pair = rsaKeyPair();
		call("setRSA", base64(pair.getPublic().getEncoded()));
		byte[] frame = Base64.decode(call("encrRSA", FRAME, 6).message);
		// NoPadding is used because the plugin's output must decrypt raw: the 64 plain bytes come
		// back right-aligned in the 128-byte block.
		Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		byte[] plain = rsa.doFinal(Arrays.copyOfRange(frame, 19, 19 + 128));
		assertEquals(FRAME.substring(6, 70), new String(plain, 128 - 64, 64));
		// The 19 bytes before the encrypted block are left unchanged.
		assertEquals(FRAME.substring(0, 19), new String(frame, 0, 19));
	}

	@Test
	public void mistakesAreErrors() throws Exception {
		// Each case fails: no key set, "@@@@" is not Base64, and an EC key is not RSA. The last
		// getRSA shows that a failed setRSA leaves no key.
		assertFalse(call("getRSA").ok);
		assertFalse(call("encrRSA", FRAME, 6).ok);
		assertFalse(call("setRSA", "@@@@").ok);
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		assertFalse(call("setRSA", base64(ec.generateKeyPair().getPublic().getEncoded())).ok);
		assertFalse(call("getRSA").ok);
	}

	private static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024 bits gives a 128-byte RSA block, the size encrRSAIsRawRSAUnderTheSetKey reads from
		// byte 19.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}
}
