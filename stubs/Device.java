// Stand-in for a network device that answers the locator broadcast; run from source:
//   java Device.java IP MAC VERSION     for example: java Device.java 10.51.0.2 00:1A:2B:3C:4D:5E 1.0
// It listens on UDP 54321 and answers each locator {-1, 4, 2, -5} to the sender's address and port with
// {-1, length, 2, 0, 0, IP (4 bytes), MAC (6 bytes), VERSION (its characters), checksum}, where the
// checksum is minus the sum of every byte before it.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class Device {
    public static void main(String[] args) throws Exception {
        byte[] locator = {-1, 4, 2, -5}, ip = InetAddress.getByName(args[0]).getAddress();
        byte[] version = args[2].getBytes("US-ASCII");
        byte[] reply = new byte[16 + version.length];
        reply[0] = -1;
        reply[1] = (byte) reply.length;
        reply[2] = 2;
        System.arraycopy(ip, 0, reply, 5, 4);
        String[] mac = args[1].split(":");
        for (int i = 0; i < 6; i++) reply[9 + i] = (byte) Integer.parseInt(mac[i], 16);
        System.arraycopy(version, 0, reply, 15, version.length);
        int sum = 0;
        for (int i = 0; i < reply.length - 1; i++) sum -= reply[i];
        reply[reply.length - 1] = (byte) sum;

        // Several devices may share one host's network stack, so the port is bound with SO_REUSEADDR.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(54321));
        byte[] buf = new byte[200];
        while (true) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            socket.receive(in);
            if (Arrays.equals(Arrays.copyOf(buf, in.getLength()), locator))
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
        }
    }
}
