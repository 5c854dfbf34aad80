package taxi.step.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import taxi.step.driver.STDriverApp;

/**
 * Broadcast Receiver для SMS с паролем
 * Пароль - последнее слово текста SMS
 */
public class SMSReceiver extends BroadcastReceiver {

	public SMSReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Object[] pdus = (Object[]) extras.get("pdus");
		String format = extras.getString("format");

		// A long SMS arrives as several parts, joined here in order.
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage sms;
			if (format != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				sms = SmsMessage.createFromPdu((byte[]) pdu, format);
			} else {
				sms = SmsMessage.createFromPdu((byte[]) pdu);
			}
			body.append(sms.getMessageBody());
		}

		String[] words = body.toString().trim().split("\\s+");
		STDriverApp.getApplication(context).passwordReceived(words[words.length - 1]);
	}

}
