import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host example: it does Cordova's and Android's part for the plugins, under Robolectric. It reads calls from
 * the file named by the system property "calls", one a line: SERVICE ACTION JSON-ARGUMENTS, and prints one line a
 * call. The line "Android wifi [SSID, IP, CONNECTED, SUPPLICANT-STATE]" sets the WiFi connection and broadcasts
 * the supplicant state; "XTEAHelper decrypt [FRAME-BASE64, OFFSET]" decrypts the frame's 64 bytes from the offset.
 * The system property "broadcast.ip" is where the plugins' discovery goes.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
	public int networksGiven;

	public Host() {
		UDPSender.BROADCAST_IP = System.getProperty("broadcast.ip", UDPSender.BROADCAST_IP);
		CoolPlugin.BROADCAST_IP = System.getProperty("broadcast.ip", CoolPlugin.BROADCAST_IP);
	}

	@Test
	public void run() throws Exception {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] call = line.split(" ", 3);
			CallbackContext callback = call(call[0], call[1], new JSONArray(call[2]));
			System.out.println(call[0] + " " + call[1] + " " + (callback.ok ? "success " : "error ") + callback.message);
		}
		close();
		System.out.println(plugins.keySet() + " destroyed");
	}

	// creates the service's plugin once, as Cordova does, runs the call on it and waits for its callback
	public CallbackContext call(String service, String action, JSONArray args) throws Exception {
		CallbackContext callback = new CallbackContext();
		if (service.equals("Android")) {
			wifi(args.getString(0), args.getString(1), args.getBoolean(2), SupplicantState.valueOf(args.getString(3)));
			callback.success("WiFi set");
			return callback;
		}
		if (service.equals("XTEAHelper")) {
			byte[] frame = Base64.decode(args.getString(0));
			int offset = args.getInt(1);
			callback.success(new String(XTEAHelper.getInstance().decrypt(Arrays.copyOfRange(frame, offset, offset + 64))));
			return callback;
		}
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null) {
			plugin = (CordovaPlugin) Class.forName(service).getDeclaredConstructor().newInstance();
			plugin.initialize(() -> activity, () -> activity);
			plugins.put(service, plugin);
		}
		plugin.execute(action, args, callback);
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		for (long end = System.currentTimeMillis() + 20000; !callback.finished; Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				callback.error("no callback");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Android hands a requested network over once the WiFi is up
			for (ConnectivityManager.NetworkCallback request : new ArrayList<ConnectivityManager.NetworkCallback>(shadowOf(connectivity).getNetworkCallbacks())) {
				request.onAvailable(ShadowNetwork.newInstance(1));
				networksGiven++;
			}
		}
		return callback;
	}

	public void wifi(String ssid, String ip, boolean connected, SupplicantState state) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, connected));
		activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void close() {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onDestroy();
		}
	}
}
