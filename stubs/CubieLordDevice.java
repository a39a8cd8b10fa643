// Stand-in for a CubieLord device, which is hardware we cannot have here: it only answers
// discovery as a device does. Run: java stubs/CubieLordDevice.java <address> <mac>
// It listens on UDP port 8008 (several can share it, and a broadcast reaches all of them) and
// answers each "DISCOVER_CUBIELORD_REQUEST <port>" with "DISCOVER_CUBIELORD_RESPONSE <mac>",
// sent from <address> (a 127.x address) to the requester's address and that port.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class CubieLordDevice {
    public static void main(String[] args) throws Exception {
        DatagramSocket requests = new DatagramSocket(null);
        requests.setReuseAddress(true);
        requests.bind(new InetSocketAddress(8008));
        DatagramSocket replies = new DatagramSocket(0, InetAddress.getByName(args[0]));
        byte[] response = ("DISCOVER_CUBIELORD_RESPONSE " + args[1]).getBytes();
        System.out.println("CubieLord stand-in " + args[1] + " at " + args[0] + " is listening on port 8008");

        byte[] buf = new byte[64];
        for (; ; ) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            requests.receive(request);
            String text = new String(buf, 0, request.getLength());
            if (text.matches("DISCOVER_CUBIELORD_REQUEST \\d{1,5}") == false)
                continue;

            int port = Integer.parseInt(text.substring(text.indexOf(' ') + 1));
            replies.send(new DatagramPacket(response, response.length, request.getAddress(), port));
        }
    }
}
