import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import net.iharder.Base64;

public class CoolPlugin extends CordovaPlugin {
	
	public static final String TAG = "Cool Plugin";
	public static final String TAG_DISCOVERY = "Discovery";
	
	private static byte[] receiveData = new byte[1500];
	public static LinkedBlockingQueue<executeData> queue = new LinkedBlockingQueue<executeData>();
	Runnable threadrunner;
	Thread threadrunnerThread;
	
	public static String BROADCAST_IP = "255.255.255.255";
	
	
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webapp) {
		super.initialize(cordova, webapp);
		Log.v(TAG,"Init CoolPlugin");
	}

	@Override
	public void onDestroy() {
		if (threadrunnerThread != null) {
			threadrunnerThread.interrupt();
		}
	}

	@Override
	public boolean execute(String action, final JSONArray args,final CallbackContext callbackContext) throws JSONException {
		
		receiveData = new byte[1500];
		
		if(threadrunner == null){
			threadrunner = new Runnable() {
				public void run() {
					while(!Thread.currentThread().isInterrupted() ){
					    try {
					    	executeData data = queue.take();
					    	Log.v(TAG, "Recieved arguments " + data.args.toString());
					    	sendRequest(data);
					    	
						} catch (InterruptedException e) {
							break;
						} catch (Exception e) {
							Log.v(TAG, e.toString());
						}
					    
						Log.v(TAG,"running thread");
					}
					
				}
			};
			threadrunnerThread = new Thread(threadrunner);
			threadrunnerThread.start();
		}
		
		try{queue.put(new executeData(args,callbackContext));}
		catch(Exception e){
			Log.v(TAG, e.toString());
		}
		return true;
	}
	
	public synchronized void sendRequest(final executeData data){
		DatagramSocket socket = null;
		
		receiveData = new byte[1500];
		try{
			byte[] packetData = Base64.decode(data.args.getString(1));
			socket = new MulticastSocket(null ); 	
			InetAddress reciever = InetAddress.getByName(data.args.getString(0));
			Log.v(TAG,"made the adresses");
			InetSocketAddress adr = new InetSocketAddress(reciever, 8483);
			Log.v(TAG,"made the adr");
			socket.bind(new InetSocketAddress(this.getIPAddress(true), 1901));
			socket.setSoTimeout(data.args.getInt(2));
			Log.v(TAG,"made the bind");	
			
			Log.v(TAG, "sending data: " + new String(packetData));
		    
			socket.send(new DatagramPacket(packetData, packetData.length, adr));
			
			String result = "";
			if(data.args.getString(0).equals(BROADCAST_IP)){
				//Making a discovery!
				Log.v(TAG_DISCOVERY,"Making a discovery");
				int counter = 0;
				boolean timeout = false;
				String incomingDisc ="";
				String discResults = "";
				DatagramPacket receivePacket;
				while(!timeout && counter < 25){
					try{
						receiveData = new byte[1500];
						receivePacket = new DatagramPacket(receiveData, receiveData.length);
						socket.receive(receivePacket);
						incomingDisc = new String(receivePacket.getData()).trim();
						discResults+=incomingDisc+"#"+receivePacket.getAddress().getHostAddress()+":";
						Log.v(TAG_DISCOVERY,"Made a disc "+discResults);
						counter++;
						Log.v(TAG_DISCOVERY,"counter was " + counter);
					}
					catch(SocketTimeoutException e){
						Log.v(TAG_DISCOVERY,"Error in discovery");
						timeout = true;
					}
				}	
				Log.v(TAG_DISCOVERY,"The final discovery string was " + discResults);
				result = discResults;
			}
			else{
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			    socket.receive(receivePacket);
			    result = new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());
			}
			final String finalresult = result;
		    Log.v(TAG,"recived the data : "+result);
		    cordova.getActivity().runOnUiThread(new Runnable() {
		    	  public void run() {
		    	    data.callbackContext.success(Base64.encodeBytes(finalresult.getBytes()));
		    	    Log.v(TAG,"Made the callback with result " + finalresult);
		    	  }
		    	});
		} catch (final Exception e) {
		   Log.v(TAG, "Exception !! " + e.toString());
		   cordova.getActivity().runOnUiThread(new Runnable() {
		    	  public void run() {
		    	    data.callbackContext.error(e.toString());
		    	  }
		    	});
		    	    
		} finally {
		    try{
		    	socket.disconnect();
		    }
		    catch(Throwable ex){
		    	Log.v(TAG, "Socket was not disconnected");
		    }
		    try{
		    	socket.close();
		    }
		    catch(Throwable ex){
		    	Log.v(TAG, "Socket was not closed");
		    }
		}
	}
	
	/**
	 * The function to get the local Ipadress text form
	 * @param useIPv4 specify if u want a IPv4 or IPv6 adresstype
	 * @return the adress in text form
	 */
	public String getIPAddress(boolean useIPv4) {
	    ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    String ip = "";
	    if (wifi.isAvailable() && wifi.isConnected()){
	   		WifiManager wm = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	   		int ipAddress = wm.getConnectionInfo().getIpAddress();
	   		ip = String.format("%d.%d.%d.%d",
	               (ipAddress & 0xff),
	               (ipAddress >> 8 & 0xff),
	               (ipAddress >> 16 & 0xff),
	               (ipAddress >> 24 & 0xff));
	   		if(!ip.equals("0.0.0.0")){
    			Log.v(TAG,"Found wifi ip adress and using it " + ip);
    			return ip;
    		}
	   	}
	    ip = this.getNonWifiAdress(useIPv4);
	    Log.v(TAG,"Found a non WiFi adress and using it " + ip);
	    return ip;
	}
	
	public String getNonWifiAdress(boolean useIPv4){
		try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()); 
	        Log.v(TAG, "number of networks "+interfaces.size());
	        for (NetworkInterface intf : interfaces) {
	            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	            for (InetAddress addr : addrs) {
	                if (!addr.isLoopbackAddress()) {
	                    String sAddr = addr.getHostAddress();
	                    boolean isIPv4 = sAddr.indexOf(':')<0;
	                    if (useIPv4) {
	                        if (isIPv4){
	                        	return sAddr;
	                        } 
	                    } else {
	                        if (!isIPv4) {
	                            int delim = sAddr.indexOf('%');
	                            return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) {
	    	Log.v(TAG, "An error happened reading the ipadress");
	    }
	    Log.v(TAG, "Could not find local ipadress");
	    return "";
	}
	
	public class executeData{
		JSONArray args;
		CallbackContext callbackContext;
		
		public executeData(JSONArray args, CallbackContext callbackContext){
			this.args = args;
			this.callbackContext = callbackContext;
		}
	}
}
