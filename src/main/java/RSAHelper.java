/*
 * Holds one RSA public key in a lazily created shared instance and encrypts byte arrays with it.
 */
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import net.iharder.Base64;

public class RSAHelper {
	private static RSAHelper instance = null;
	private PublicKey pubKey;

	public static RSAHelper getInstance() {
		if (instance == null) {
			instance = new RSAHelper();
		}

		return instance;
	}
	
	/**
	 * Returns null until loadPubKey has succeeded.
	 */
	public synchronized PublicKey getPubKey(){
		return pubKey;
	}

	
	/**
	 * Expects the Base64 text of a DER X.509 SubjectPublicKeyInfo; a bad key throws and leaves the
	 * previous key in place.
	 */
	public void loadPubKey(String key) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] keyBytes = Base64.decode(key);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		this.pubKey = kf.generatePublic(spec);
	}

	// encrypt raw bytes with the given public key, without padding
	public byte[] encrypt(byte[] bs, PublicKey key) throws NoSuchAlgorithmException, GeneralSecurityException {
		// With no padding, input longer than the modulus is rejected, and the output always has
		// the modulus length, e.g. 128 bytes for a 1024-bit key.
		Cipher cipher = Cipher.getInstance("RSA/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(bs);
	}

}
