package com.jalreto.mcclient.gui;

import com.jalreto.mcclient.service.ui.NotificationListener;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Keeps the latest registration, DND, call forwarding and voice message state for the options
 * menu, and invalidates the menu after each change.
 */
final class MCClientNotifierListener implements NotificationListener {

  private static final String TAG = "MCClient.NotifierListener";

  final MCClient client;

  protected boolean registered;
  protected int registrationStatus;
  protected CharSequence registrationStatusText;
  
  protected boolean dndEnabled;
  protected CharSequence dndText;
  
  protected boolean callForwardingEnabled;
  protected CharSequence callForwardingText;
  
  protected boolean voiceMessagesWaiting;
  protected CharSequence voiceMessagesText;

  MCClientNotifierListener(MCClient client) {
    this.client = client;
    
    // The client starts out treated as registered, with status 0 and no text, until the first
    // notification arrives.
    this.registered = true;
    this.registrationStatus = 0;
    this.registrationStatusText = null;
    
    this.dndEnabled = false;
    this.dndText = null;
    
    this.callForwardingEnabled = false;
    this.callForwardingText = null;
    
    this.voiceMessagesWaiting = false;
    this.voiceMessagesText = null;
  }

  /**
   * A registration change notification has been canceled.
   */
  @Override
  public final void registrationChangeCanceled() {
    AppUtils.log(TAG, "registrationChangeCanceled()", LogLevel.DEBUG);
    // The last status and text are kept; only the registered flag is cleared.
    registered = false;
    // Invalidating the menu makes it rebuild from these fields.
    client.supportInvalidateOptionsMenu();
  }

  /**
   * A registration change notification has been generated.
   * 
   * @param status int telling the registration status.
   * @param text textual information about the registration status.
   */
  @Override
  public final void registrationChangeNotified(int status, CharSequence text) {
    AppUtils.log(TAG, "registrationChangeNotified(): registration/connection status changed: " + text, LogLevel.DEBUG);
    // Any status notification, including an error status, sets registered to true.
    registered = true;
    registrationStatus = status;
    registrationStatusText = text;
    client.supportInvalidateOptionsMenu();
  }
  
  /**
   * A DND notification has been generated.
   * 
   * @param text A String telling in clear text what the current status is.
   */
  @Override
  public final void dndNotified(CharSequence text) {
    AppUtils.log(TAG, "dndNotified(): " + text, LogLevel.DEBUG);
    // A notification always means enabled; the text is only the label to show.
    dndEnabled = true;
    dndText = text;
    client.supportInvalidateOptionsMenu();
    // the drawer's DND switch shows the stored state
    client.uiHandler.sendEmptyMessage(5);
  }
  
  /**
   * A previous DND notification has been canceled.
   */
  @Override
  public final void dndCanceled() {
    AppUtils.log(TAG, "dndCanceled()", LogLevel.DEBUG);
    // The old dndText is kept but should not be used while dndEnabled is false.
    dndEnabled = false;
    client.supportInvalidateOptionsMenu();
    client.uiHandler.sendEmptyMessage(5);
  }

  /**
   * A Call Forwarding notification has been generated.
   * 
   * @param text A String telling in clear text what the current status is.
   */
  @Override
  public final void callForwardingNotified(CharSequence text) {
    AppUtils.log(TAG, "callForwardingNotified(): " + text, LogLevel.DEBUG);
    callForwardingEnabled = true;
    callForwardingText = text;
    client.supportInvalidateOptionsMenu();
  }

  /**
   * A previous Call Forwarding notification has been canceled.
   */
  @Override
  public final void callForwardingCanceled() {
    AppUtils.log(TAG, "callForwardingCanceled()", LogLevel.DEBUG);
    // The old callForwardingText is kept, as with dndCanceled.
    callForwardingEnabled = false;
    client.supportInvalidateOptionsMenu();
  }

  /**
   * A Voice Message notification has been generated.
   * 
   * @param text A String telling in clear text what the current status is.
   */
  @Override
  public final void voiceMessagesWaitingNotified(CharSequence text) {
    AppUtils.log(TAG, "voiceMessagesWaitingNotified(): " + text, LogLevel.DEBUG);
    voiceMessagesWaiting = true;
    voiceMessagesText = text;
    client.supportInvalidateOptionsMenu();
  }

  /**
   * A previous Voice Message notification has been canceled.
   */
  @Override
  public final void voiceMessagesWaitingCanceled() {
    AppUtils.log(TAG, "voiceMessagesWaitingCanceled()", LogLevel.DEBUG);
    // The old voiceMessagesText is kept, as with the other cancel methods.
    voiceMessagesWaiting = false;
    client.supportInvalidateOptionsMenu();
  }

}
