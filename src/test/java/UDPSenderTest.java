import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UDPSenderTest {

	private final Host host = new Host();

	@After
	public void destroy() {
		host.close();
	}

	private CallbackContext send(String ip, String payload, String timeouts) throws Exception {
		return host.call("UDPSender", "send", new JSONArray("[\"" + ip + "\",\"" + payload + "\"," + timeouts + "]"));
	}

	static String reply(CallbackContext callback) throws Exception {
		assertTrue(callback.message, callback.ok);
		return new String(Base64.decode(callback.message));
	}

	// the discovery's replies, in any order, of the stoves "first" and "second"
	static void assertBothStovesReplied(CallbackContext callback) throws Exception {
		String[] replies = reply(callback).split("(?<=#127\\.0\\.0\\.1:)");
		Arrays.sort(replies);
		assertEquals(Arrays.asList("first:hello#127.0.0.1:", "second:hello#127.0.0.1:"), Arrays.asList(replies));
	}

	// a stove that hears and never answers
	static DatagramSocket silentStove() throws Exception {
		DatagramSocket stove = new DatagramSocket(null);
		stove.setReuseAddress(true);
		stove.bind(new InetSocketAddress(8483));
		stove.setSoTimeout(1000);
		return stove;
	}

	@Test
	public void sendGivesTheStovesReply() throws Exception {
		try (Stove stove = new Stove("stove")) {
			assertEquals("stove:hello", reply(send("127.0.0.1", "aGVsbG8=", "[1000]")));
		}
	}

	@Test
	public void discoveryCollectsEveryStovesReply() throws Exception {
		try (Stove first = new Stove("first"); Stove second = new Stove("second")) {
			assertBothStovesReplied(send(UDPSender.BROADCAST_IP, "aGVsbG8=", "[500]"));
		}
	}

	private String wifiState() throws Exception {
		return host.call("UDPSender", "getWifiState", new JSONArray()).message;
	}

	@Test
	public void getWifiStateGivesTheWifiAddressOnceCompleted() throws Exception {
		assertEquals("Error getting state", wifiState());
		host.wifi("Home", "127.1.2.3", true, SupplicantState.COMPLETED);
		assertEquals("127.1.2.3", wifiState());
	}

	@Test
	public void getWifiStateOtherwiseGivesTheStatesName() throws Exception {
		wifiState();
		host.wifi("Home", "127.1.2.3", false, SupplicantState.SCANNING);
		assertEquals("SCANNING", wifiState());
	}

	@Test
	public void stoveWifiSendsOnTheRequestedNetwork() throws Exception {
		host.wifi("Aduro-1", "127.0.0.1", true, SupplicantState.COMPLETED);
		try (Stove stove = new Stove("stove")) {
			assertEquals("stove:hello", reply(send("127.0.0.1", "aGVsbG8=", "[1000]")));
		}
		assertEquals(1, host.networksGiven);
		ConnectivityManager connectivity = host.activity.getSystemService(ConnectivityManager.class);
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
		assertNull(connectivity.getBoundNetworkForProcess());
	}

	@Test
	public void onDestroyStopsTheWorker() throws Exception {
		try (Stove stove = new Stove("stove")) {
			reply(send("127.0.0.1", "aGVsbG8=", "[1000]"));
		}
		host.close();
		Thread.sleep(500);
		CallbackContext callback = new CallbackContext();
		host.plugins.get("UDPSender").execute("send", new JSONArray(), callback);
		Thread.sleep(500);
		assertEquals(1, UDPSender.queue.size());
		UDPSender.queue.clear();
		host.plugins.clear();
	}

	@Test
	public void eachTimeoutIsOneTryThenTheErrorNamesTheTimeout() throws Exception {
		try (DatagramSocket silentStove = silentStove()) {
			CallbackContext callback = send("127.0.0.1", "aGVsbG8=", "[100,200]");
			assertFalse(callback.ok);
			assertTrue(callback.message, callback.message.contains("SocketTimeoutException"));
			DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
			silentStove.receive(packet);
			silentStove.receive(packet);
		}
	}

	@Test
	public void discoveryHearingNobodyGivesNothing() throws Exception {
		assertEquals("", reply(send(UDPSender.BROADCAST_IP, "aGVsbG8=", "[200]")));
	}

	@Test
	public void aTakenLocalPortIsMoved() throws Exception {
		int port = UDPSender.clientPort;
		try (DatagramSocket taken = new DatagramSocket(port); Stove stove = new Stove("stove")) {
			assertEquals("stove:hello", reply(send("127.0.0.1", "aGVsbG8=", "[1000]")));
		}
		assertNotEquals(port, UDPSender.clientPort);
	}

	@Test
	public void aPayloadThatIsNotBase64IsAnError() throws Exception {
		assertFalse(send("127.0.0.1", "@@@@", "[100]").ok);
	}
}
