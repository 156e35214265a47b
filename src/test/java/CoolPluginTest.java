import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.SupplicantState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoolPluginTest {

	// CoolPlugin's worker never ends and its queue is static: one host, and so one plugin, for all the tests
	private static Host host;

	@Before
	public void connectWifi() throws Exception {
		if (host == null) {
			host = new Host();
		}
		host.wifi("Home", "127.0.0.2", true, SupplicantState.COMPLETED);
	}

	private CallbackContext send(String ip, int timeout) throws Exception {
		// CoolPlugin takes the timeout as one number, where UDPSender takes an array; a Stove
		// answers this payload as NAME:hello.
		return host.call("CoolPlugin", "send", new JSONArray("[\"" + ip + "\",\"aGVsbG8=\"," + timeout + "]"));
	}

	@Test
	public void sendGivesExactlyTheStovesReply() throws Exception {
		try (Stove stove = new Stove("stove")) {
			// A single Stove answers, so the reply is just "stove:" followed by the payload.
			assertEquals("stove:hello", UDPSenderTest.reply(send("127.0.0.1", 1000)));
		}
	}

	@Test
	public void discoveryCollectsEveryStovesReply() throws Exception {
		try (Stove first = new Stove("first"); Stove second = new Stove("second")) {
			UDPSenderTest.assertBothStovesReplied(send(CoolPlugin.BROADCAST_IP, 500));
		}
	}

	@Test
	public void oneTryFromTheWifiAddressThenTheErrorNamesTheTimeout() throws Exception {
		try (DatagramSocket silentStove = UDPSenderTest.silentStove()) {
			CallbackContext callback = send("127.0.0.1", 200);
			assertFalse(callback.ok);
			assertTrue(callback.message, callback.message.contains("SocketTimeoutException"));
			DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
			silentStove.receive(packet);
			// The datagram must come from the WiFi address set in connectWifi, on port 1901.
			assertEquals(new InetSocketAddress("127.0.0.2", 1901), packet.getSocketAddress());
		}
	}
}
