package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.MultiME;

final class SmsSender implements Runnable {
    private String number;
    private String text;

    static {
        // Reports the class to MultiME when it is first initialised; staticClinitSuperClone makes
        // the same call.
        MultiME.classLoaded("ce");
    }

    public SmsSender(String number, String text) {
        this.number = number;
        this.text = text;
    }

    /**
     * Any failure while opening the connection, building the message or sending it shows the same
     * error dialog. The connection is closed either way.
     */
    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)Connector.open("sms://" + this.number);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setPayloadText(this.text);
            connection.send(message);
            // This dialog appears only after send returns without throwing.
            DialogScreen.show("BOLT", "Message Sent", 1, 0, 0);
        } catch (Exception e) {
            DialogScreen.show("Error", "Failed to send SMS.", 1, 0, 0);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ce");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
