/*
 * Stand-in for the TV-side server (a device), for discovery only: it listens on UDP
 * 0.0.0.0:5670 and answers each datagram holding the app's broadcast_to_server text with
 * "TVC201311/<status>/<id>/", sent to the sender's address, port 5671.
 *
 *   java stubs/TvStandIn.java <id> READY|BUSY
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TvStandIn {

    // res/values/strings.xml: broadcast_to_server
    static final String BROADCAST_TO_SERVER = "TVC201311 SEARCH";

    public static void main(String[] args) throws Exception {
        String reply = "TVC201311/" + args[1] + "/" + args[0] + "/";
        try (DatagramSocket socket = new DatagramSocket(5670)) {
            System.out.println("TV stand-in " + args[0] + " " + args[1] + " listening on UDP 5670");
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.contains(BROADCAST_TO_SERVER)) {
                    byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length,
                            new InetSocketAddress(packet.getAddress(), 5671)));
                    System.out.println("answered " + packet.getAddress().getHostAddress() + ": " + reply);
                }
            }
        }
    }
}
