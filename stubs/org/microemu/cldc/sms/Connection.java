/*
 * Stand-in for the phone's SMS network: the class MicroEmulator's Connector loads for sms: URLs.
 * Text messages travel as UDP datagrams on the loopback, each "NUMBER\ntext" in UTF-8.
 * "sms://:PORT" listens on PORT (the system property sms.port moves it); sent messages go to the
 * tracker stand-in's port (the system property sms.tracker.port, 16200 by default).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private DatagramSocket socket;
    private int port;
    private final Vector inbox = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        port = Integer.parseInt(System.getProperty("sms.port", name.substring(name.lastIndexOf(':') + 1)));
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        return this;
    }

    /**
     * The type argument is ignored and a text message is returned every time, while the JSR 120
     * API gives a BinaryMessage for the binary type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    /**
     * Always one segment here, whatever the payload length; the real API counts the segments the
     * message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void send(Message message) throws IOException {
        String address = message.getAddress();
        String number = address.substring(address.indexOf('+') + 1, address.lastIndexOf(':'));
        byte[] data = (number + "\n" + ((TextMessage) message).getPayloadText()).getBytes("UTF-8");
        int to = Integer.getInteger("sms.tracker.port", 16200).intValue();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), to));
    }

    /** Each datagram that arrives is queued for receive() and announced once to the listener. */
    public void setMessageListener(final MessageListener listener) throws IOException {
        Thread reader = new Thread() {
            public void run() {
                byte[] buffer = new byte[1024];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String data = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        int cut = data.indexOf('\n');
                        Text message = new Text();
                        message.setAddress("sms://+" + data.substring(0, cut) + ":" + port);
                        message.setPayloadText(data.substring(cut + 1));
                        synchronized (inbox) {
                            inbox.addElement(message);
                            inbox.notifyAll();
                        }
                        listener.notifyIncomingMessage(Connection.this);
                    } catch (Exception e) {
                        // a closed socket ends the loop; a malformed datagram is dropped
                    }
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        socket.close();
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Gives the current time on every call, unlike the messaging API, where it is the time the
         * message was sent or null when unknown.
         */
        public Date getTimestamp() {
            return new Date();
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
