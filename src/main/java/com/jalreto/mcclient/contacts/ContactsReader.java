package com.jalreto.mcclient.contacts;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.util.Collections;

/**
 * Clears, reloads and re-sorts the shared contact lists under ContactsHandler.lock, then hands off
 * to ContactsReadCallback on the handler's thread.
 */
final class ContactsReader implements Runnable {

    ContactsReader() {
    }
    
    public final void run() {
        synchronized (ContactsHandler.lock) {
            try {
                Logger.log("ContactsHandler", "reading contacts from db - starting");
                ContactsHandler.domain = ClientSettings.getImHost();
                
                // clean up the contact lists
                ContactsHandler.allContacts.clear();
                ContactsHandler.favoriteContacts.clear();
                ContactsHandler.displayContacts.clear();
                (new ContactsHandler()).loadContactTables();
                
                // if requested then cancel the load
                if (ContactsHandler.reloadPending) {
                    ContactsHandler.resetLoadState();
                    
                    // cleanup
                    ContactsHandler.finishLoad();
                    if (ContactsHandler.cleanUpPending) {
                        ContactsHandler.cleanUp();
                    }
                    
                    // exit run()
                    Logger.log("ContactsHandler", "reading contacts from db - canceled");
                    return;
                }
                
                Collections.sort(ContactsHandler.allContacts);
                Collections.sort(ContactsHandler.displayContacts);
                
                // ready means "reload required": a finished load clears it.
                ContactsHandler.loaded = true;
                ContactsHandler.ready = false;
                
                Logger.log("ContactsHandler", "reading contacts from db - finished - contacts loaded: " + ContactsHandler.allContacts.size());
                
                // A failure in the refresher or favorites step is logged and swallowed, so the
                // callback is still posted and loaded stays true.
                try {
                    if (ContactsHandler.refresherRunning) {
                        ContactsHandler.stopSubscriptionRefresher();
                    }

                    // Falls back to AppUtils.getContext() when no context has been set on
                    // ContactsHandler.
                    ContactsHandler.loadFavorites(ContactsHandler.context == null ? AppUtils.getContext() : ContactsHandler.context.getApplicationContext());
                } catch (Exception e) {
                    AppUtils.logException("ContactsHandler", "exception while starting / restarting the subscription refresher", e);
                }
                
                // continue on the handler's thread
                ContactsHandler.handler.post(new ContactsReadCallback(this));
            } catch (Exception e) {
                AppUtils.logException("ContactsHandler", "Exception while reading contacts: ", e);
                // Only an exception outside the inner try resets loaded; finishLoad() still runs
                // in finally.
                ContactsHandler.loaded = false;
            } finally {
                ContactsHandler.finishLoad();
            }
        }
    }

}
