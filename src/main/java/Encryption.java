/*
 * Carries out JavaScript actions against the XTEA and RSA helper singletons: setting, creating or
 * reading keys, and encrypting a 64-byte slice of a string, then writing the ciphertext back in at
 * byte 19. Encrypted results are Base64-encoded for the callback, and any exception is reported as
 * an error callback.
 */
import android.util.Log;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import net.iharder.Base64;

public class Encryption extends CordovaPlugin {
	
	static String TAG = "Encryption plugin";
	
	RSAHelper rsaHelper;
	XTEAHelper xteaHelper;
	
	  @Override
	  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		  super.initialize(cordova, webView);
		  
		  // Both helpers are singletons, so keys set here are shared with every other user of
		  // them.
		  xteaHelper = XTEAHelper.getInstance();
		  rsaHelper = RSAHelper.getInstance();
		  Log.v(TAG, "Init Encryption plugin");
	  }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		try{
			Log.v(TAG,"Executing encrytion task");
	        if(action.equals("encrXTEA")) {
	        	int offset = args.getInt(1);
	        	// The string is turned into bytes with the platform default charset; copyOfRange
	        	// pads with zeros past the end and throws if offset exceeds the length.
	        	byte[] data = args.getString(0).getBytes();
	        	byte[] endata = Arrays.copyOfRange(data, offset, offset+64);
	            byte[] edata = xteaHelper.encrypt(endata);  
	            // The ciphertext is always written from index 19 whatever offset was, e.g. offset
	            // 19 replaces the same bytes it read; a too-short array throws and is reported
	            // below.
	            System.arraycopy(edata, 0, data, 16+3, edata.length);
		    	Log.v(TAG,"Data XTEA encrypted " + new String(data));
	            callbackContext.success(Base64.encodeBytes(data));
	        }
	        else if(action.equals("setXTEA")) {
	        	xteaHelper.setKey(args.getString(0));
	            callbackContext.success("XTEA key set");
	        }
	        else if(action.equals("getXTEA")) {
	        	callbackContext.success(xteaHelper.getKey());
	        }
	        else if(action.equals("createAndSetXTEA")) {
	        	callbackContext.success(xteaHelper.loadKey());
	        }
	        else if(action.equals("encrRSA")) {
	        	int offset = args.getInt(1);
	        	byte[] data = args.getString(0).getBytes();
	        	byte[] endata = Arrays.copyOfRange(data, offset, offset+64);
	            // The key passed is null until setRSA has succeeded, so the cipher call fails
	            // until then.
	            byte[] edata = rsaHelper.encrypt(endata,rsaHelper.getPubKey());  
	            System.arraycopy(edata, 0, data, 16+3, edata.length);
		    	Log.v(TAG,"Data RSA encrypted " + new String(data));
	            callbackContext.success(Base64.encodeBytes(data));
	        }
	        else if(action.equals("setRSA")) {
	        	Log.v(TAG,"Setting RSA public key -- " + args.getString(0));
	        	rsaHelper.loadPubKey(args.getString(0));
	        	Log.v(TAG,"Setting RSA public key set");
	            callbackContext.success("RSA Key set");
	        }
	        else if(action.equals("getRSA")) {
	        	callbackContext.success(rsaHelper.getPubKey().toString());
	        }
		}
		catch(Exception e){
			Log.v(TAG,"An exception happened in the plugin -- " +e.toString());
			callbackContext.error(e.toString());
		}
        // Returns true for every action, so an unmatched action gets no callback.
        return true;
    }
}
