/*
 * Runs Bouncy Castle's XTEA engine over byte ranges with a stored key. setKey has to come first,
 * because every call builds a new engine from that key.
 */
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class XTEA {

	private byte[] key;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void encrypt(byte[] data, int offset, int length) {
		process(true, data, offset, length);
	}

	public void decrypt(byte[] data, int offset, int length) {
		process(false, data, offset, length);
	}

	// en- or decrypts the 8-byte blocks of the range in place
	private void process(boolean encrypt, byte[] data, int offset, int length) {
		XTEAEngine engine = new XTEAEngine();
		engine.init(encrypt, new KeyParameter(key));
		// Only whole blocks are processed: length 20 from offset 0 covers the blocks at 0 and 8,
		// and the last 4 bytes stay as they were.
		for (int i = offset; i + 8 <= offset + length; i += 8) {
			engine.processBlock(data, i, data, i);
		}
	}
}
