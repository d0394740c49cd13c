/*
 * Stand-in for a GPS tracker device. "TrackerDevice NUMBER TEXT" sends the SMS TEXT to the program
 * from the phone NUMBER (to the port in the system property sms.port, 16100 by default). With no
 * arguments it listens on sms.tracker.port (16200 by default) and prints each SMS the program
 * sends as "+NUMBER: text". It answers nothing by itself.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TrackerDevice {
    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (args.length == 2) {
            byte[] data = (args[0].replace("+", "") + "\n" + args[1]).getBytes("UTF-8");
            int port = Integer.getInteger("sms.port", 16100).intValue();
            DatagramSocket socket = new DatagramSocket();
            socket.send(new DatagramPacket(data, data.length, loopback, port));
            socket.close();
            return;
        }
        DatagramSocket socket = new DatagramSocket(Integer.getInteger("sms.tracker.port", 16200).intValue(), loopback);
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String data = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            int cut = data.indexOf('\n');
            System.out.println("+" + data.substring(0, cut) + ": " + data.substring(cut + 1));
        }
    }
}
