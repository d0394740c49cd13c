/*
 * Wraps one WMA message connection on the app's SMS port. openConnection registers the port with
 * the push registry, opens it and installs this object as listener; it has to run first, since
 * receiving, sending and closing all use connection. Each incoming-message notification starts a
 * thread whose run reads one message and passes a text payload to the map canvas. sendSms and
 * closeConnection do their blocking work on new threads, so callers on the UI thread return at
 * once. connectFailed records whether opening failed.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Receives text SMS on port 16100 and passes it to mapCanvas.handleSms; sends to the same port.
 */
public class SmsMessenger implements Runnable, MessageListener {
    /**
     * Used both in the listening URL, which has no host and so opens a server connection, and
     * after every outgoing address.
     */
    public final String portSuffix;

    public String smsUrl;
    public Display display;
    public Thread receiverThread;
    public MessageConnection connection;
    public String senderAddress;
    public JMNApp app;
    /**
     * Set when registration or opening throws; AppStartTask reads it after building the map canvas
     * to decide whether to show an alert.
     */
    public boolean connectFailed = false;
    public Message lastMessage;




    public SmsMessenger(JMNApp app) {
        this.app = app;
        this.portSuffix = ":16100";
        smsUrl = new StringBuffer().append("sms://").append(this.portSuffix).toString();
        display = Display.getDisplay(this.app);
    }

    /**
     * Each call reads one message with a blocking receive. A non-text message is dropped after its
     * sender is recorded, and an IOException ends the thread with no message handled.
     */
    public void run() {
        try {
            lastMessage = connection.receive();
            if (lastMessage != null) {
                senderAddress = lastMessage.getAddress();
                if (lastMessage instanceof TextMessage) {
                    app.mapCanvas.handleSms(senderAddress,((TextMessage)lastMessage).getPayloadText());
                    System.out.println(new StringBuffer().append("SMS reseived from ").append(senderAddress).append("  ").append(((TextMessage)lastMessage).getPayloadText()).toString());
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Listener callback: the receive happens on a new thread so this returns at once, and one
     * thread starts per notification.
     */
    public void notifyIncomingMessage(MessageConnection messageConnection) {
        receiverThread = new Thread(this);
        receiverThread.start();
    }

    public void sendSms(final String address, final String text) {
        Runnable sender = new Runnable() {
            private TextMessage message;

            {
                try {
                    message = (TextMessage) connection.newMessage("text");
                    message.setAddress(new StringBuffer().append("sms://").append(address).append(portSuffix).toString());
                    message.setPayloadText(text);
                } catch (Exception e) {}
            }

            public void run() {
                try {
                    connection.send(this.message);
                    System.out.println(new StringBuffer().append("SMS sended. ").append(this.message.getAddress()).append(" | ").append(this.message.getPayloadText()).toString());
                } catch (IOException e) {
                } catch (Throwable e) {
                    // Throwables other than IOException show the error dialog; the code 7 does not
                    // change its text.
                    reportError(7);
                }
            }
        };
        new Thread(sender).start();
    }


    /**
     * Clears the previous state first so a retry starts fresh. The filter "*" accepts pushes from
     * any sender, and the app's class name is given as the MIDlet to launch.
     */
    public void openConnection() {
        connection = null;
        connectFailed = false;
        try {
            PushRegistry.registerConnection(smsUrl, app.getClass().getName(), "*");
            connection = (MessageConnection) Connector.open(smsUrl);
            connection.setMessageListener(this);
        } catch (IOException e){
            connectFailed = true;
        } catch (ClassNotFoundException e) {
            connectFailed = true;
        }
    }


    /**
     * Shows a dialog over the map canvas built from the same strings as the start-up alert, then
     * requests garbage collection.
     */
    public void reportError(int what) {
        new DialogForm (app, app.mapCanvas, app.strings.entries[95], new StringBuffer().append(app.strings.entries[96]).append(app.strings.entries[97]).append(":16100").append(app.strings.entries[98]).toString(), 0).show();
        System.gc();

    }


    /**
     * Closing runs on its own thread; a null connection, as after a failed open, is skipped.
     */
    public void closeConnection() {
        Runnable closer = new Runnable() {
            public void run() {
                if(connection != null) {
                    try {
                        connection.close();
                        } catch(IOException e) {

                        }
                }
            }
        };
        new Thread(closer).start();
    }

    /**
     * Removes the push registration, so incoming SMS on the port no longer launch the app.
     */
    public void unregister() {
        PushRegistry.unregisterConnection(smsUrl);
    }

    public void checkApp() {
    }
}
