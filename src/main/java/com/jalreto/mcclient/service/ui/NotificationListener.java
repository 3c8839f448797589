/*
 * Callbacks for posting and cancelling four kinds of status notification. Each kind has a notified
 * method that carries the shown text and a matching canceled method.
 */
package com.jalreto.mcclient.service.ui;

/**
 * Told by Notifier when its status, DND, call forwarding and voice message notifications are
 * posted or cancelled. A listener added later is told the current states at once.
 */
public interface NotificationListener {

	void registrationChangeNotified(int status, CharSequence text);

	void registrationChangeCanceled();

	void dndNotified(CharSequence text);

	void dndCanceled();

	void callForwardingNotified(CharSequence text);

	void callForwardingCanceled();

	void voiceMessagesWaitingNotified(CharSequence text);

	void voiceMessagesWaitingCanceled();
}
