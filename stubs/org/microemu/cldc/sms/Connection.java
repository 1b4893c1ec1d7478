/*
 * Stand-in for the phone's SMS device. The emulator's Connector loads this class for "sms://"
 * addresses. Sending appends the number and the text, one message per line, to an outbox file:
 * the system property "sms.outbox", or sms-outbox.txt in the working folder.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        if (connection.number.length() == 0) {
            throw new IOException("No number in " + name);
        }
        return connection;
    }

    public Message newMessage(String type) {
        // This stub accepts only "text". The messaging API's MessageConnection also makes "binary"
        // messages, which this stub rejects with IllegalArgumentException.
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("Unsupported message type " + type);
        }
        return new Text(number);
    }

    public synchronized void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        Writer out = new OutputStreamWriter(new FileOutputStream(
                System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            out.write(message.getAddress() + "\t" + (text == null ? "" : text) + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private final String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }

        public String getPayloadText() {
            return payload;
        }
    }
}
