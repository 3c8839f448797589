/*
 * Applies the outcome of a SIM change search on the thread that created the owning SimTravelling,
 * since the handler binds to that thread's Looper. Message 0 stores the searched number with
 * SettingsStore.setSim and shows a success toast. Messages 1 and 2 show the text from obj, or a
 * generic failure toast when it is empty. Both paths first interrupt and drop owner.searchThread
 * so that startSearch can begin a new search.
 */
package com.jalreto.mcclient.service;

import android.os.Handler;
import android.os.Message;

import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.ContactUpdater;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.AppUtils;

/**
 * A private Handler of inbound messages.
 */
final class SimTravellingHandler extends Handler {

       /**
        * Reference to parent
        */
       final SimTravelling owner;

       /**
        * Constructor also referencing parent
        * 
        * @param st parent class
        */
       SimTravellingHandler(SimTravelling st) {
           owner = st;
       }

       /**
        * Handle the result of the SIM change request.
        * 
        * @param msg from the caller/runnable. 
        */
       @Override
       public final synchronized void handleMessage(Message msg) {

           // handleMessage is synchronized, so result messages for one handler are processed one
           // at a time.
           switch (msg.what) {
           case 0:

               // Need to get rid of the old reference
               if (owner.searchThread != null) {
                   owner.searchThread.interrupt();
                   owner.searchThread = null;
               }

               // The AMC has accepted the new phone number as the user's current one.
               AppUtils.showToast(MCClient.getInstance(), R.string.sim_switched_success_title);

               SipService.getContext();

               // Update settings
               SettingsStore.setSim(owner.searchNumber);

               // Update the contact info if requested
               if (owner.updateSettings) {
                   // Runs only when the owner's updateSettings is true. The caller id from the
                   // incoming call is passed with the new number.
                   new ContactUpdater(SipService.getContext()).updateContact(
                           owner.searchNumber, owner.callerId);
               }
               break;
           case 1:   // fall through
           case 2:

               // Need to get rid of the old reference
               if (owner.searchThread != null) {
                   owner.searchThread.interrupt();
                   owner.searchThread = null;
               }

               Object errMsg = msg.obj;
               // obj must be a String or null; any other type fails the cast.
               if (AppUtils.isNotEmpty((String) errMsg)) {
                   AppUtils.showToast(MCClient.getCurrentInstance(), (String) errMsg);

               } else {
                   AppUtils.showToast(MCClient.getCurrentInstance(), R.string.sim_switched_failure_title);
               }
               break;
           // Any other message code is ignored and the search thread is left untouched.
           default:
           }
       }

   }
