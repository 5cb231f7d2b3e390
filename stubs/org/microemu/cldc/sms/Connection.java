/*
 * Stand-in for the SMS network: MicroEmulator opens "sms://..." through this class. send prints
 * the address and the text to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Only text messages: " + type);
		}
		Text message = new Text();
		message.address = address;
		return message;
	}

	public int numberOfSegments(Message message) {
		// Always one segment, where WMA counts segments from the payload length.
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("No incoming messages");
	}

	public void send(Message message) throws IOException {
		((Text) message).timestamp = new Date();
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	/**
	 * The listener is ignored, unlike WMA, which notifies it of incoming messages.
	 */
	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		String address;
		String text;
		Date timestamp;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
