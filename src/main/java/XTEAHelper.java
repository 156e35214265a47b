import android.util.Log;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public class XTEAHelper {

	private static XTEAHelper instance;
	private byte[] key;
	private String TAG = "XTEAHelper";
	public String XTEA_SETUP_VALUE = "misc.xtea_key";

	public static XTEAHelper getInstance() {
		if (instance == null) {
			instance = new XTEAHelper();
		}

		return instance;
	}

	public String getKey() {
		if(key == null) return "";
		return new String(key);
	}
	
	public void setKey(String key) {
		this.key = key.getBytes();
	}

	public String loadKey() {		
		String keyString = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
		Log.v(TAG, "Loaded xtea key");
		key = keyString.getBytes();
		return keyString;
	}

	public byte[] encrypt(byte[] data) throws Exception {
		XTEA xtea = new XTEA();
		xtea.setKey(key);
		xtea.encrypt(data, 0, data.length);
		return data;
	}
	
	public byte[] decrypt(byte[] data) throws Exception {
		XTEA xtea = new XTEA();
		xtea.setKey(key);
		xtea.decrypt(data, 0, data.length);
		return data;
	}
	
}
