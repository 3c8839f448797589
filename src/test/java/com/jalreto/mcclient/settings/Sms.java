package com.jalreto.mcclient.settings;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;

/** A text message as the phone's radio hands it to Android: one GSM SMS-DELIVER PDU, 7-bit text. */
final class Sms {
	private Sms() {
	}

	/** Broadcasts SMS_RECEIVED with the message, as the telephony stack does. */
	static void receive(Context context, String sender, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu(sender, text)});
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent);
	}

	private static byte[] pdu(String sender, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no service centre address
		out.write(0x04); // SMS-DELIVER, no more messages
		String digits = sender.replace("+", "");
		out.write(digits.length());
		out.write(sender.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		out.write(0x00); // protocol identifier
		out.write(0x00); // GSM 7-bit default alphabet
		out.write(new byte[] {0x42, 0x21, 0x41, 0x11, 0x00, 0x00, 0x00}, 0, 7); // time stamp
		out.write(text.length());
		byte[] packed = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			// the characters used here are those of ASCII in the GSM alphabet, but for '_'
			int septet = text.charAt(i) == '_' ? 0x11 : text.charAt(i);
			int bit = i * 7;
			packed[bit / 8] |= (byte) (septet << (bit % 8));
			if (bit % 8 > 1) {
				packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
			}
		}
		out.write(packed, 0, packed.length);
		return out.toByteArray();
	}
}
