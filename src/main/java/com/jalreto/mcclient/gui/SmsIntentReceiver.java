/*
 * Treats an incoming SMS as a remote command when its second comma-separated field equals one of
 * four fixed ids. On a match it stores the id, body and sender in static fields and finishes the
 * MCClient activity. It then exits the client, waits three seconds and starts MCClient again in a
 * new task with a boolean extra set to true. Only the first matching message of a broadcast is
 * acted on.
 */
package com.jalreto.mcclient.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.util.StringTokenizer;

public class SmsIntentReceiver extends BroadcastReceiver {
	
	private String TAG = "SmsIntentReceiver";
	private boolean verbose  =true;
	/**
	 * These static fields keep the values of the last matched message across receiver instances
	 * for as long as the process lives. They are written only when an id matches.
	 */
	private static String lastCommand;
	
	
	
	/**
	 * Sender address of the last handled message
	 */
	private static String senderAddress;
	
	/**
	 * Provides the content of the last logged body
	 */
	private static String lastMessageBody = null;
	
	
	/**
	 * Gets the last message body received
	 * 
	 * @return the last message body received
	 */
	public static String getLastMessageBody() {
		return lastMessageBody;
	}
	
	/**
	 * Requires lastCommand to be set, since it is read without a null check. Runs the same finish,
	 * exit, wait and relaunch sequence as onReceive.
	 */
	private void launchClient(Context context) {
		try {

		    if(verbose)
		      Logger.debug(TAG,"MC ClientKilling the Activity");
			// These id checks only choose a log line, and every id takes the same path.
			if (SmsIntentReceiver.lastCommand.equalsIgnoreCase("27873C")) {
				Logger.debug(TAG,"27873CKilling the Activity");
			}
			else if (SmsIntentReceiver.lastCommand.equalsIgnoreCase("27872C")) {
				Logger.debug(TAG,"27872Csleeping");
			}
                        else if (SmsIntentReceiver.lastCommand.equalsIgnoreCase("27874C")) {
				Logger.debug(TAG,"27874Csleeping");
			}
		    // If finishing or exiting throws, the catch still waits three seconds, so the relaunch
		    // below always runs.
		    MCClient.getInstance().finish();
		    AppUtils.exitClient();
			Thread.sleep(3 * 1000);

		} catch (Exception e1) {
			e1.printStackTrace();
			 try {
					Thread.sleep(3 * 1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			if(verbose)
			{	
		      Logger.debug(TAG,"MC ClientNo MCClient Activity found...... ");
			  e1.printStackTrace();
			}
		}
		
		{
			// relaunch the client
			Intent PIntent = new Intent(context, MCClient.class);
			PIntent.putExtra(
					"com.jalreto.mcclient.service.ENTERPRISE_AASTRA_SETTINGS",
					true);
			// A receiver's context is not an activity, so NEW_TASK is needed to start one.
			PIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
			 if(verbose)
		     Logger.debug(TAG,"MC Client onReceive : Starting");
			 
			context.startActivity(PIntent);
			 if(verbose)
		      Logger.debug(TAG,"MC Client onReceive : Started");	
		}
	}
	
	private static void setLastMessageBody(String messageBody) {
		SmsIntentReceiver.lastMessageBody = messageBody;
	}
	
	/**
	 * Each "pdus" entry is a raw PDU byte array that becomes one SmsMessage. Without pdus, the
	 * exception is logged and null is returned. If a later PDU fails to parse, the array comes
	 * back with null slots.
	 */
	private static SmsMessage[] extractMessages(Intent intent) {
		Bundle bundle = intent.getExtras();
		Object[] pdus = null;
		SmsMessage[] message = null;
		
		try {
			pdus = (Object[]) bundle.get("pdus");
			
			message = new SmsMessage[pdus.length];
		
			for (int i = 0; i < pdus.length; i++) {
			message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return message;
	}

	public static String getSenderAddress() {
		return senderAddress;
	}

	private static void setSenderAddress(String address) {
		SmsIntentReceiver.senderAddress = address;
	}	

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG,"on recieve....");
		
		Logger.debug(TAG, "got intent: " + intent.getAction());
		
		if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			SmsMessage[] smsMessages = SmsIntentReceiver.extractMessages(intent);
			
			for (int i = 0; i < smsMessages.length; i++) {
								
				String body = smsMessages[i].getDisplayMessageBody();
				
				String senderaddress = smsMessages[i].getOriginatingAddress();
				
				
				// Empty bodies are skipped and the next message is checked.
				if (body != null && body.length() > 0) {
					if(verbose)
						Logger.debug(TAG,body);
				  
				   boolean bSilently = false;
				  
				   // For a body of "X,27872C,Y", the first call returns "X" and the second returns
				   // "27872C". StringTokenizer skips empty fields, so ",27872C" yields no second
				   // token. id_str then stays "", which matches no id.
				   StringTokenizer stToken = new StringTokenizer(body,",");
				   
				   String id_str = "";
				   
				   // the command id is the second comma separated token
				   try
				   {
					   stToken.nextToken();
				   }
				   catch(Exception ex)
				   {
					   Logger.logException(ex);
				   }
				   try
				   {
					   id_str = stToken.nextToken();
				   }
				   catch(Exception ex)
				   {
					   Logger.logException(ex);
				   }
				  
				   // Exact, case-sensitive matching, while the checks below ignore case. All four
				   // ids lead to the same restart.
				   if(id_str.equals("27872L"))
				     bSilently = true;
				   else if(id_str.equals("27872C")){
					   bSilently = true;
				   }
				   else if(id_str.equals("27873C"))
					   bSilently = true;
                                   else if(id_str.equals("27874C"))
					   bSilently = true;
				   
				   if(bSilently){
					  if(verbose) 
					    Logger.debug(TAG,"Our required SMS received.... Launch activity");
					  // As static fields these values stay readable through the getters only
					  // within this process.
					  SmsIntentReceiver.lastCommand = id_str;
					  lastMessageBody = body;
				      senderAddress = senderaddress;
				       try {

						    if(verbose)
						      Logger.debug(TAG,"MC ClientKilling the Activity");
							if (SmsIntentReceiver.lastCommand.equalsIgnoreCase("27873C")) {
								Logger.debug(TAG,"27873CKilling the Activity");
							}
							else if (SmsIntentReceiver.lastCommand.equalsIgnoreCase("27872C")) {
								Logger.debug(TAG,"27872Csleeping");
							}
                            else if (SmsIntentReceiver.lastCommand.equalsIgnoreCase("27874C")) {
								Logger.debug(TAG,"27874Csleeping");
							}
						    // onReceive runs on the main thread, so in either branch the sleeps
						    // hold up the broadcast for about three seconds.
						    MCClient.getInstance().finish();
						    AppUtils.exitClient();
							Thread.sleep(3 * 1000);

						} catch (Exception e1) {
							e1.printStackTrace();
							 try {
									Thread.sleep(3 * 1000);

								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							if(verbose)
							{	
						      Logger.debug(TAG,"MC ClientNo MCClient Activity found...... ");
							  e1.printStackTrace();
							}
						}
						
						{
							// relaunch the client
							Intent PIntent = new Intent(context, MCClient.class);
							PIntent.putExtra(
									"com.jalreto.mcclient.service.ENTERPRISE_AASTRA_SETTINGS",
									true);
							PIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							 if(verbose)
						     Logger.debug(TAG,"MC Client onReceive : Starting");
							 
							context.startActivity(PIntent);
							 if(verbose)
						      Logger.debug(TAG,"MC Client onReceive : Started");	
						}
						// Stops after the first matched command, so later messages in the same
						// broadcast are not examined.
						return;
				    }
				}
			}
		
		}
		 
	}	 
}
