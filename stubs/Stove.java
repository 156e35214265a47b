// A stand-in for the stove's controller, a device that can't be had here. Each name is one stove listening
// on UDP port 8483 of this machine (with SO_REUSEADDR, so that all of them hear a discovery), answering each
// datagram to its sender with "NAME:request". Run: java stubs/Stove.java NAME...
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class Stove implements Runnable, AutoCloseable {

	private final String name;
	private final DatagramSocket socket = new DatagramSocket(null);

	public Stove(String name) throws IOException {
		this.name = name;
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(8483));
		new Thread(this).start();
	}

	public void run() {
		byte[] request = new byte[1500];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(request, request.length);
				socket.receive(packet);
				byte[] reply = (name + ":" + new String(request, 0, packet.getLength())).getBytes();
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed()) {
					System.out.println("Stove " + name + ": " + e);
				}
			}
		}
	}

	public void close() {
		socket.close();
	}

	public static void main(String[] names) throws IOException {
		for (String name : names) {
			new Stove(name);
		}
	}
}
