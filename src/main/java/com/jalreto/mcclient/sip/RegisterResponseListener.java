/*
 * Turns each REGISTER response into an event on the registration state machine. A 200 becomes
 * onRegOK with the granted expiry and the call-forward and do-not-disturb header values, and 401
 * becomes onRegUnauthorized. Every other code becomes onRegError, and a transaction timeout
 * becomes onRegTimeout. Before dispatching, the response is received, the server protocol version
 * is captured from the User-Agent header until one parses, and the request is stored on the
 * SipStackHelper. A 200 can also start a forced configuration download and, after the machine is
 * notified, update the registrar list and request a service reinit.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionErrorListener;
import com.jalreto.stack.gov.nist.siplite.TimeoutEvent;
import com.jalreto.stack.gov.nist.siplite.header.ContactHeader;
import com.jalreto.stack.gov.nist.siplite.header.ExpiresHeader;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.io.IOException;

/**
 * Listener to receive REGISTER responses
 */
final class RegisterResponseListener implements SipClientConnectionListener, SipConnectionErrorListener {

  /**
   * @see SipStackHelper
   */
  private final SipStackHelper registrationInfo;

  /**
   * @see RegistrationStateMachine
   */
  private RegistrationStateMachine stateMachine;

  private static final String LISTENER_TAG = "RegisterResponseListener";

  private static final String B2BUA_AGENT_PREFIX = "ComdasysB2BUA";

  private static final String SECURITY_MISMATCH = "Security Mismatch";

  /**
   * These latches store the reason from the first 403, and separately the first 488, so later
   * responses with the same code do not overwrite it. A latch is set only when parsing actually
   * stored a reason, and a 200 clears both.
   */
  private boolean forbiddenReasonSet = false;
  private boolean notAcceptableReasonSet = false;

  /**
   * @param machine Registration state machine
   * @param info Registration info
   */
  public RegisterResponseListener(RegistrationStateMachine machine, SipStackHelper info) {
    this.stateMachine = machine;
    this.registrationInfo = info;
  }

  /**
   * Once the helper holds a version other than -1, later responses are not parsed. A response
   * yielding -1 leaves it at -1, so the next response is tried again.
   */
  private void recordServerProtocolVersion(SipClientConnection response) {
    if (registrationInfo.getServerProtocolVersion() == -1) {
      int version = parseServerProtocolVersion(response);
      if (version != -1) {
        registrationInfo.setServerProtocolVersion(version);
      }
    }
  }

  /**
   * Returns -1 when the header is missing, lacks the prefix, or has no parsable number. For
   * example "JalretoB2BUA 610" yields 610 if extractNumber keeps only the digits.
   */
  private static int parseServerProtocolVersion(SipClientConnection response) {
    int serverProtocolVersion = -1;
    try {
      String userAgent = response.getHeader("User-Agent");
      if (AppUtils.isEmpty(userAgent)) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
          AppUtils.getLogger().log(1,
                 "getServerProtocolVersion: no User-Agent header found, aborting...");
        }
        return serverProtocolVersion;
      }
      if (!userAgent.startsWith(B2BUA_AGENT_PREFIX)) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
          AppUtils.getLogger().log(1, "header does not start with " + B2BUA_AGENT_PREFIX + ", give up");
        }
        return serverProtocolVersion;
      }

      // Everything after the prefix goes through extractNumber and then parseInt. Any exception,
      // including NumberFormatException from a non-numeric remainder, is caught below and leaves
      // the result at -1.
      String sub = userAgent.substring(B2BUA_AGENT_PREFIX.length());
      sub = AppUtils.extractNumber(sub);
      serverProtocolVersion = Integer.parseInt(sub);
    } catch (Exception e) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(4,
                "recordServerProtocolVersion got exception: " + e.toString());
      }
    }
    return serverProtocolVersion;
  }

  /**
   * Parses the reason display string from a registration response and stores it.
   *
   * @param response The response in question.
   * @return Boolean indicating whether or not reason was set/found.
   */
  private static boolean parseRegisterReason(SipClientConnection response) {
    boolean reasonSet = false;
    String sipReason = SipUtil.extractReason(response);
    if (AppUtils.isNotEmpty(sipReason)) {
      try {
        // A "Security Mismatch" reason, matched ignoring case, is replaced by the localized
        // security_mismatch string; any other reason is stored as received. If the lookup or the
        // store throws, false is returned, so the caller's latch stays clear and the next response
        // tries again.
        if (SECURITY_MISMATCH.equalsIgnoreCase(sipReason)) {
          sipReason = AppUtils.getContext().getResources().getString(R.string.security_mismatch);
        }
        AppUtils.setErrorReason(sipReason);
        reasonSet = true;
      } catch (Exception e) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
          AppUtils.getLogger().log(4,
                  "Exception while parsing register response reason: " + e.toString());
        }
      }
    }
    return reasonSet;
  }

  public RegistrationStateMachine getStateMachine() {
    synchronized (stateMachine) {
      return stateMachine;
    }
  }

  public void setStateMachine(RegistrationStateMachine machine) {
    synchronized (stateMachine) {
      stateMachine = machine;
    }
  }


  @Override
  public void notifyResponse(SipClientConnection sipResponse) {
    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(1, "" + LISTENER_TAG + " Received response ");
    }
    try {
      // The response is received into the connection before its status and headers are read. An
      // IOException is only logged, and processing continues with whatever the connection holds.
      sipResponse.receive(0);
    } catch (IOException e) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(4,
                "FmcSipStackHelper.notifyResponse() IOException calling sipClientConnection.receive(0): " + e.toString());
      }
    }
    int statusCode = sipResponse.getStatusCode();
    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "Response status code: " + statusCode);
    }
    // Runs for every status code, not only 200, as does storing the request below.
    recordServerProtocolVersion(sipResponse);
    if (registrationInfo != null) {
      registrationInfo.setSipRequest(sipResponse.getRequest());
    }
    if (statusCode == 200) {
      String cfwEnabled = null;
      String dndEnabled = null;
      // The configured default is overridden by an Expires header, which is in turn overridden by
      // a positive expires parameter on Contact. For example, a default of 3600 with Expires 600
      // and Contact expires=300 gives 300; with Contact expires=0, the 600 from Expires is kept.
      int ldapContactExpires = ClientSettings.getRegistrationExpiry();
      try {
        ExpiresHeader expiresHeader = (ExpiresHeader) sipResponse.getResponseHeader("Expires");
        if (expiresHeader != null) {
          ldapContactExpires = expiresHeader.getExpires();
        }
        ContactHeader contactHeader = (ContactHeader) sipResponse.getResponseHeader("Contact");
        if (contactHeader != null) {
          int contactExpiresParam =
                  AppUtils.getExpiresParam(contactHeader.toString());
          if (contactExpiresParam > 0) {
            ldapContactExpires = contactExpiresParam;
          }
        }
        // A CFW value is stored in paramTable whenever the header is present, even if empty, while
        // DND is stored only when non-empty. Both raw values are still passed to onRegOK.
        cfwEnabled = sipResponse.getHeader("X-HPMC-CFW-Status");
        // The above function may throw exceptions and thus NOT return. In that case
        // both CFW and DND would be set to null.
        if (cfwEnabled != null)
            registrationInfo.paramTable.put("X-HPMC-CFW-Status", cfwEnabled);
        dndEnabled = sipResponse.getHeader("X-Jalreto-DnD-active");
        if (AppUtils.isNotEmpty(dndEnabled))
            registrationInfo.paramTable.put("X-Jalreto-DnD-active", dndEnabled);
        // try to download the configuration file if the response contains the force request
            String requestForceDownload =sipResponse.getHeader("X-Jalreto-Force-Config-Download");
            // A forced download needs the header value "yes" (trimmed, ignoring case) and no call
            // in progress; otherwise the 200 is handled without downloading.
            if(AppUtils.isNotEmpty(requestForceDownload) && "yes".equalsIgnoreCase(requestForceDownload.trim()) && !SipService.getInstance().isInCall()){
                boolean isMultiMode=true;
                // A client that is not multi-mode always downloads with isMultiMode false; for a
                // multi-mode client, the OTA URL and the server protocol version decide.
                if(AppUtils.isMultiModeClient()){
                    Logger.debug(LISTENER_TAG, "AMC 4; force download. ");
                    
                    String otaUrl=ClientSettings.getOtaUrl();
                    
                    // The flag stays set only for an empty OTA URL or one without "cc.cgi",
                    // and only for server protocol version 608 or newer.
                    if (!AppUtils.isEmpty(otaUrl) && (!AppUtils.isNotEmpty(otaUrl) || otaUrl.contains("cc.cgi"))
                            || registrationInfo.getServerProtocolVersion() < 608) {
                        isMultiMode=false;
                    }
                }else{
                    isMultiMode=false;
                }
                
                try{
                    Logger.debug(LISTENER_TAG, "start force download. "+isMultiMode);
                    // The MCClient instance is used as context when it exists, else the
                    // application context. A failure is logged and does not keep the 200 from
                    // reaching the state machine.
                    AppUtils.startConfigDownload(MCClient.getInstance() == null ? AppUtils.getContext() : MCClient.getInstance(), false, isMultiMode);
                }catch(Exception e){
                    AppUtils.logException(LISTENER_TAG, "failed to download the ota file:", e);
                }
            }
      } catch (Exception e) {
        // An exception anywhere in the header block skips the rest of it. onRegOK still runs, with
        // whatever expiry and CFW/DND values were read before the failure.
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
          AppUtils.getLogger().log(4,
                  "Could not find expire time from registration response");
        }
      }
      // Clearing both latches on success lets a later 403 or 488 record its reason again.
      forbiddenReasonSet = false;
      notAcceptableReasonSet = false;
      // The machine handles the OK before the registrar list is examined, so any reinit is
      // requested only after that.
      getStateMachine().onRegOK(ldapContactExpires, cfwEnabled, dndEnabled);
      try {
        String registrarList = sipResponse.getHeader("X-Jalreto-Registrar");
        if (AppUtils.isNotEmpty(registrarList)) {
            String oldRegistrar = ClientSettings.getSipRegistrar();
            // The active registrar is read before and after the update. A reinit is requested only
            // when the new value is non-empty and differs from the old one ignoring case.
            RegistrarList.getInstance().update(registrarList);
            String newRegistrar = ClientSettings.getSipRegistrar();
            if (AppUtils.isNotEmpty(newRegistrar) && 
                    !newRegistrar.equalsIgnoreCase(oldRegistrar)) {
                AppUtils.log(LISTENER_TAG, "Worker-boss-scenario available?: "
                        + RegistrarList.getInstance().isWorkerBossAvailable(), LogLevel.INFO);
                AppUtils.log(LISTENER_TAG, "Registrars updated, now using "
                        + newRegistrar + ", re-registering to that one now...", LogLevel.INFO);
                SipService.getInstance().requestReinit();
            }
        }
      } catch (Exception e) {
          AppUtils.logException(
                  LISTENER_TAG,
                  "Exception occured when to extract registrar list from OK response: ",
                  e);
      }
    } else if (statusCode == 401) {
      if (registrationInfo != null) {
        // The helper's request count is incremented before the machine handles the challenge.
        registrationInfo.incrementRequestCount();
      }
      getStateMachine().onRegUnauthorized();
    } else if (statusCode == 403) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(2, "notifyResponse() - FORBIDDEN");
      }
      if (!forbiddenReasonSet) {
        forbiddenReasonSet = parseRegisterReason(sipResponse);
      }
      // The reason is parsed only while the latch is clear, but the error event is sent for every
      // 403.
      getStateMachine().onRegError(statusCode);
    } else if (statusCode == 488) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(2, "notifyResponse() - NOT ACCEPTABLE HERE");
      }
      if (!notAcceptableReasonSet) {
        notAcceptableReasonSet = parseRegisterReason(sipResponse);
      }
      getStateMachine().onRegError(statusCode);
    } else {
      // Any code other than 200, 401, 403 and 488 is reported as a registration error with its
      // status code.
      getStateMachine().onRegError(statusCode);
    }
  }

  @Override
  public void notifyError(TimeoutEvent notify) {
    // Every timeout event is reported as onRegTimeout on the current machine, whatever its
    // details.
    getStateMachine().onRegTimeout();
  }
}
