/*
 * Handles the responses to an UNHOLD request, as a CallManager built with a null constructor
 * argument. A 200 starts RTP through startRtp4 the first time one arrives, and every 200 is
 * acknowledged with an ACK. Codes of 400 and above, timeouts and call failures are only logged, as
 * are other codes. The inherited started flag keeps a later 200 reaching this listener from
 * starting RTP again.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.gov.nist.siplite.TimeoutEvent;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * Listener for the responses to an UNHOLD request
 * @see CallManager
 */
public final class UnholdResponseListener extends CallManager {

  public UnholdResponseListener() {
    super(null);
  }

  /**
   * Logs the fact that the unhold failed
   *
   * @param reason Why the unhold failed.
   */
  private static void logUnholdNotOk(final String reason) {
    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      final String s = reason;
      AppUtils.getLogger()
              .log(3, new StringBuilder("SIP unhold returned NOT OK: ").append(s).toString());
    }
  }

  /**
   * Processes the unhold response.
   */
  @Override
  public final void notifyResponse(SipClientConnection sipResponse) {
    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcUnholdResponseListener notifyResponse() called");
    }
    try {
      sipResponse.receive(0);
    } catch (IOException e) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(4,
                "Error in notifyResponse calling sipClientConnection.receive: " + e.toString());
      }
    }
    int statusCode = sipResponse.getStatusCode();
    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "Response status code: " + statusCode);
    }
    // Only exactly 200 counts as success. Other 2xx codes fall to the last branch and are only
    // logged, with no ACK sent.
    if (statusCode == 200) {
      handleResponseOk(sipResponse);
    } else if (statusCode >= 400) {
      String reason = "UNHOLD failed, server responded with: " + statusCode;
      logUnholdNotOk(reason);
    } else {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(2, "FmcUnholdResponseListener: server response = " + statusCode);
      }
    }
  }

  @Override
  public final void notifyError(TimeoutEvent timeoutNotify) {
    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(3, "Notify timeout during UNHOLD");
    }
  }

  /**
   * A failure reported here is only logged, and no call state is changed.
   */
  @Override
  public final void onCallFailed(String reason) {
    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(3, "Unhold Failed: " + reason);
    }
  }

  @Override
  public final void handleResponseOk(SipClientConnection response) {
    // started is set before startRtp4 runs, so any later 200 on this listener skips the RTP start.
    if (!started) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(0,
                "call startRtp() handleResponseOK() got 200 for UNHOLD, flag indicates it has not been started yet.");
      }
      AppUtils.trace();
      started = true;
      startRtp4(response);
    } else {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(0, "got 200 - not starting rtp, flag indicates it was already started");
      }
    }
    // The ACK goes out for every 200, including one that did not start RTP, and only after
    // startRtp4 has returned.
    SipUtil.sendAck(response);
  }
}
