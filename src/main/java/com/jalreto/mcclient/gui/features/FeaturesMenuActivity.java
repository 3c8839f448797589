/*
 * Shows the client's feature menu as a preference list and acts on the feature the user taps. The
 * list is built from a FeaturesNavigator. With no parent feature in the intent, rebuildMenu lists
 * the main-screen features, some of which a status map can hide. Otherwise the navigator is
 * created with its boolean argument true, and every feature is listed under the parent's title. A
 * tap is matched back to a navigator index by its title, then dispatched to voice mail, a
 * take-number DTMF send, a date, time or dialer screen, a direct or HTTPS leaf execution, or the
 * navigator's own selection. A static refresh flag checked in onResume triggers a rebuild, and a
 * widget flag checked in onStart closes the menu with RESULT_OK.
 */
package com.jalreto.mcclient.gui.features;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.aastra.AastraDatePicker;
import com.jalreto.mcclient.gui.aastra.AastraTimePicker;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.widget.WidgetStatusService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.Feature;
import com.jalreto.util.FeatureManager;

import java.util.List;
import java.util.Map;

/**
 * The Features Menu component of MCClient.
 * The features menu gives access to the user's feature menu.
 *
 */
public class FeaturesMenuActivity extends SherlockPreferenceActivity {

    /**
     * Log tag for this class.
     */
    private static final String TAG = "FeaturesMenuActivity";

    /**
     * Means of passing a parent feature name into the MenuActivity
     */
    public static final String EXTRA_PARENT_FEATURE = "com.jalreto.mcclient.gui.features.EXTRA_PARENT_FEATURE";

    /**
     * Set when the menu has to be rebuilt the next time this activity is resumed.
     *
     * @see #onResume()
     */
    private static boolean refreshPending = false;

    /*
     * Navigator over the features shown in this menu.
     */
    FeaturesNavigator navigator;


    /*
     * Number of items in the menu.
     */
    private int itemCount;
    
    /**
     * Title of the feature whose submenu is shown. Null selects the top-level menu built by
     * rebuildMenu.
     */
    private String parentFeature;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // An empty screen is installed first because rebuildMenu and addFeatureItems add to
        // getPreferenceScreen(), which has no screen until one is set.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        //Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stays zero until a menu is built, so a tap before that matches nothing in
        // onPreferenceTreeClick.
        itemCount = 0;

        parentFeature = getIntent().getStringExtra(EXTRA_PARENT_FEATURE);

        //Apply Branding to client
        try {
        	// Branding failures are logged and do not stop the menu from being built.
        	AppUtils.applyBranding(FeaturesMenuActivity.this);
        	Logger.debug(TAG,"Client name dected ::"+MCClient.clientBrand);
        	getListView().setCacheColorHint(Color.TRANSPARENT);
        	setTheme(android.R.style.Theme_Black);
        } catch (Exception e) {
        	Logger.warn(TAG, "Unrecognized Application name for this client... Check strings.xml");
            Logger.logException(e);
        }
        
        if (parentFeature == null) {
        	rebuildMenu(null);
        } else {
            // Submenu mode lists every navigator feature by index, with no status-map filtering.
            // itemCount must be set before addFeatureItems, which loops up to it.
            navigator = new FeaturesNavigator(this, NavigatorType.MAIN_SCREEN_NAVIGATOR, true);
            itemCount = navigator.getFeatureCount();
            getSupportActionBar().setTitle(parentFeature);
            addFeatureItems();
        }
    }


    /**
     * Repeats the branding steps of onCreate. Any exception is logged and not rethrown.
     */
    private void applyClientBranding() {
        try {
        	AppUtils.applyBranding(this);
        	Logger.debug(TAG,"Client name dected ::"+MCClient.clientBrand);
        	getListView().setCacheColorHint(Color.TRANSPARENT);
        	setTheme(android.R.style.Theme_Black);
        } catch (Exception e) {
        	Logger.warn(TAG, "Unrecognized Application name for this client... Check strings.xml");
            Logger.logException(e);
        }
    }


    /**
     * Titles come from getFeatureTitle, the same source onPreferenceTreeClick compares against, so
     * each item added here can be traced back to its index.
     */
    private void addFeatureItems() {
        for (int i = 0; i < itemCount; i++) {
            String title = navigator.getFeatureTitle(i);
            Preference pref;
            if (navigator.isNavigable(i)) {
                pref = this.getPreferenceManager().createPreferenceScreen(this);
            }
            else {
                pref = new Preference(this);
            }
            // Each index gives a key of a different length, so the keys stay distinct within the
            // screen.
            pref.setKey(makeKey(i));
            pref.setTitle(title);

            getPreferenceScreen().addPreference(pref);
        }
    }


    @Override
    public void onDestroy() {
        navigator = null;
        super.onDestroy();
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's Up button, enabled in onCreate, closes this menu.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // Items are matched by title, not by key. The first index whose title equals the tapped
        // preference's title wins, so with duplicate titles the later indexes are never reached.
        for (int i = 0; i < itemCount; i++) {
        	String featureName = "unknown";

            // If the title lookup throws, the name stays "unknown", and that index then only
            // matches a preference with exactly that title.
            try {
                featureName = navigator.getFeatureTitle(i);
            }
            catch (Exception exc) {
                Logger.logException(exc);
            }
            if (preference.getTitle().equals(featureName)) {
                if (!navigator.isNavigable(i)) {
                    Logger.debug(TAG, "onPreferenceTreeClick(): i = " + i + ", selected feature: " + featureName);
                    Logger.debug(TAG, "mNavigator.getFeatureIDFromDTMF(i): " + navigator.getFeatureId(i));
                    // Prompting for the desk number does not end handling. The checks below still
                    // run for the same feature.
                    if (navigator.getFeatureId(i) == 4L) {
                        AppUtils.promptDeskNumber(FeaturesMenuActivity.this);
                    }
                    /*
                     * Voice mail features call the voice mail directly.
                     */
                    boolean isCommandIdVoiceMail = AppUtils.isVoiceMailFeature(navigator.getFeatureId(i));
                    if (isCommandIdVoiceMail) {
                        Logger.info(TAG, "isCommandIdVoiceMail: i = " + i + ", featureName: " + featureName);
                        // An IllegalStateException from the call is logged. Either way the finally
                        // block leaves a submenu with a simulated Back key, and the method returns
                        // false.
                        try {
                            SipService.getInstance().callVoicemail();
                    	}
                        catch (IllegalStateException ise) {
                        	Logger.warn(TAG, "onPreferenceTreeClick(): exception while trying to call voice mail.");
                            Logger.logException(ise);
                        }
                        finally {
                        	if (!navigator.isRootFeature(i)) {
                                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        	}
                        }
                        return false;
                    }
                    
                    // When a take number is configured, the feature's DTMF sequence is sent with
                    // the number in place of TAKENUMBER. For example, "*9TAKENUMBER#" with take
                    // number "12" becomes "*912#". A blank or unreadable setting prompts for the
                    // number instead. Unlike the other leaf branches, no Back key is simulated
                    // here.
                    if (navigator.requiresTakeNumber(i)) {
                        Logger.debug(TAG,"get the take number from config, if not set,then type the number inside");
                        String takeNumber = null;
                        try {
                        	takeNumber = ClientSettings.getTakeNumber();
                        }
                        catch (Exception e){
                            Logger.logException(e);
                        }
                        if (AppUtils.isBlank(takeNumber)) {
                            AppUtils.promptTakeNumber(getApplicationContext());
                        }
                        else {
                        	Feature feature = navigator.getFeatureAt(i);
                        	FeaturesNavigator.sendDtmf(feature.getDtmfSequenceString().replace("TAKENUMBER", takeNumber), feature.getTerminatedFlag());
                        }
                    }

                    else if (navigator.isActionable(i)) {
                        Logger.info(TAG, "isFeatureWithNumber: i = " + i + ", featureName: " + featureName);
                        // The feature is selected on the navigator before any picker or dialer
                        // opens. The checks below run in order and the first true one decides:
                        // submenu, then dial number, then number, then DTMF, otherwise the dialer.
                        navigator.selectFeature(i);
                        if (navigator.hasSubMenu(i)) {
                            openDatePicker(2);
                        }
                    	else if (navigator.isDialNumberFeature(i)) {
                            openDatePicker(1);
                        }
                    	else if (navigator.isFeatureWithNumber(i)) {
                            openTimePicker(1);
                        }
                    	else if (navigator.isDtmfFeature(i)) {
                            openTimePicker(2);
                        }
						else {
                            Logger.info(TAG,"going to show dialog......");
                        	// The dialer title falls back in steps. It is the parent's mapped
                        	// display name, or the parent's raw name if the mapping throws, or the
                        	// tapped feature's own title when the feature has no parent.
                        	String parentTitle = featureName;
                        	Feature feature = FeatureManager.findFeature((int) navigator.getFeatureId(i));
                        	try {
                        		if (feature.getParent() != null) {
                        			parentTitle = navigator.getFeatureDisplayName(feature.getParent().getDisplayName());
                        		}
                        	} catch (Exception e) {
                        		AppUtils.logException(TAG, e);
                        		parentTitle = feature.getParent().getDisplayName();
                        	}
                        	// This static field is set before openDialer, which also sets the
                        	// static numberEntryMode flag. An empty title falls back to the
                        	// parent's raw display name.
                        	MCClient.numberEntryTitle = !AppUtils.isEmpty(parentTitle) ? parentTitle : feature.getParent().getDisplayName();
                        	
                        	openDialer();
                        }
                        if (!navigator.isRootFeature(i)) {
                            onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        }
                        // Actionable features are the only path through this method that returns
                        // true.
                        return true;
                    }
                    else {
                        // With HTTPS enabled, IDs 0x74 and 0x75 can run through HttpsFeatureTask,
                        // where 0x74 selects the enable code and any other ID the disable code. If
                        // the HTTPS DND feature flag is off or DND is unsupported, they run as
                        // ordinary leaf features.
                        if (AppUtils.isHttpsEnabled() && 
                        		(navigator.getFeatureId(i) == 0x74L ||
                        				navigator.getFeatureId(i) == 0x75L)) {
                        	if (!AppUtils.isFeatureEnabled("dnd feature via https") ||
                        			!AppUtils.isDndSupported()) {
                        		navigator.executeLeafFeature(i);
                        	}
                        	else {
                        		// The task reads the feature ID from activity.navigator by index
                        		// on its own thread, after this method has returned.
                        		Thread t = new Thread(new HttpsFeatureTask(this, i), "HTTPSFeatureExecutor");
                        		t.start();
                        	}
                        } 
                        else {
                            navigator.executeLeafFeature(i);
                        }
                        Logger.info(TAG, "onPreferenceTreeClick3: i =" +i + "featureName: " + featureName + "featureNavigator.isRootFeature(i): " + navigator.isRootFeature(i));
                        // A leaf feature inside a submenu closes it by sending Back to this
                        // activity. Root features leave the menu open.
                        if (!navigator.isRootFeature(i)) {
                            onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        }
                    }
                    return false;
                }

                else {
                    // Navigable features are passed to the navigator's onFeatureSelected. No
                    // preferences are added to this screen here.
                    navigator.onFeatureSelected(i);
                    return false;
                }
            }
        }
        return false;
    }

    
	@Override
    public Object onRetainNonConfigurationInstance() {
        if (navigator != null) {
            // The navigator is reset before a configuration change but is not returned. Only the
            // superclass's value is passed on.
            navigator.resetNavigator();
        }
        return super.onRetainNonConfigurationInstance();
    }


    @Override
    protected void onResume() {
        // The flag is cleared before rebuilding, so one request causes one rebuild. The status map
        // comes from the hosting MCClient parent, so this path needs the activity to run inside
        // it, because getParent() is null for a top-level activity.
        if (isRefreshPending()) {
            setMenuRefreshPending(false);
            rebuildMenu(((MCClient) getParent()).getStatusMap());
        }

        super.onResume();
    }

    
    @Override
	protected void onStart() {
		super.onStart();
	/*
	 * Leave the menu if the widget asked for it.
	 */
        if (WidgetStatusService.getFeaturesPending()) {
        	WidgetStatusService.setFeaturesPending(false);
            this.setResult( RESULT_OK );
            this.finish();
        }
	}


	private void openDialer() {
		MCClient.numberEntryMode = true;
		Intent intent = new Intent(FeaturesMenuActivity.this, DialtactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	
    private void openDatePicker(int datePickerType) {
    	Intent intent = new Intent(FeaturesMenuActivity.this, AastraDatePicker.class);
    	// The format is 1 or 2, as chosen in onPreferenceTreeClick: 2 for submenu features and 1
    	// for dial-number features.
    	intent.putExtra("com.jalreto.mcclient.AastraDatePicker.Format", datePickerType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
	}
	
    
    private void openTimePicker(int timePickerType) {
    	Intent intent = new Intent(FeaturesMenuActivity.this, AastraTimePicker.class);
    	// The format is 1 for features with a number and 2 for DTMF features, as chosen in
    	// onPreferenceTreeClick.
    	intent.putExtra("com.jalreto.mcclient.AastraTimePicker.Format", timePickerType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent);
	}
	
    
    /**
     * Adds items with the same filter and key scheme as rebuildMenu, but it keeps the existing
     * navigator and screen contents, starts keys at zero, and leaves itemCount unchanged.
     */
    private void appendMenuItems(Map fsmap) {
        int index=0;
        Preference pref;
        PreferenceScreen screen = getPreferenceScreen();
        List<String> list = navigator.getFeatureNames();
        for (String dtmfSequence : list ) {
        	long featureId = FeaturesNavigator.getFeatureIdFromDtmf(dtmfSequence);
        	if( fsmap == null || fsmap.get(featureId) == null || ((Boolean) fsmap.get(featureId)).booleanValue() ) {
                if (navigator.isNavigable(list.indexOf(dtmfSequence))) {
                    pref = this.getPreferenceManager().createPreferenceScreen(this);
                }
                else {
                	pref = new Preference(this);
                }
                pref.setKey(makeKey(index));
                pref.setTitle(navigator.getFeatureDisplayName(dtmfSequence));
                screen.addPreference(pref);
                index++;
        	}
        }
    }


	/**
     * Creates the top-level preference tree for this activity. 
     *
     * @param fsmap If this parameter is not <b>null</b> and the entry for a feature contains the value <b>false</b>,
     * then this item is hidden on the feature menu.
     */
    private void rebuildMenu(Map fsmap) {
        // Removing every item first lets this method run again from onResume without duplicating
        // entries.
        getPreferenceScreen().removeAll();      // Clean the slate

        // A fresh navigator, created with false, replaces any earlier one, so the menu reflects
        // the current feature list.
        navigator = new FeaturesNavigator(this, NavigatorType.MAIN_SCREEN_NAVIGATOR, false);
        
        int index=0;
        Preference pref;
        List<String> list = navigator.getFeatureNames();
        for (String dtmfSequence : list ) {
        	long featureId = FeaturesNavigator.getFeatureIdFromDtmf(dtmfSequence);
        	// A feature is shown unless fsmap maps its ID to Boolean.FALSE. IDs box to Long, so
        	// map keys must be Long to match: an Integer key is never found, and the feature stays
        	// visible. A non-Boolean value throws ClassCastException.
        	if( fsmap == null || fsmap.get(featureId) == null || ((Boolean) fsmap.get(featureId)).booleanValue() ) {
                // indexOf returns the first equal name, so duplicate names all take the first
                // one's navigability.
                if (navigator.isNavigable(list.indexOf(dtmfSequence))) {
                    pref = this.getPreferenceManager().createPreferenceScreen(this);
                }
                else {
                	pref = new Preference(this);
                }
                // index counts only the shown items, so keys stay consecutive even when features
                // are hidden.
                pref.setKey(makeKey(index));
                pref.setTitle(navigator.getFeatureDisplayName(dtmfSequence));
                getPreferenceScreen().addPreference(pref);
                index++;
        	}
        }
        // This is the navigator's full count, including hidden features, and it bounds the index
        // loop in onPreferenceTreeClick.
        itemCount = navigator.getFeatureCount();
    }
    
    
    /**
     * Convenience function.
     * @return The value of the member variable {@link FeaturesMenuActivity#refreshPending}, which is
     *         required to know whether the Preference GUI tree needs to be rebuilt.
     */
    private static boolean isRefreshPending() {
        // The flag is static, so its value is shared by every instance and outlives a recreated
        // activity within the same process.
        return refreshPending;
    }
    
    
    /** This function returns a string of index + 1 of length.
     *  I.e if index = 3, makeKey will return a string with 4
     *  whitespaces.
     */   
    private static String makeKey(int index) {
    	// The constructor argument only sets the initial capacity. The loop builds the key's
    	// content, so different indexes give keys of different lengths.
    	StringBuffer padding = new StringBuffer(index);
    	for (int i = 0; i <= index; i++) {
    		padding.append(' ');
    	}
    	return padding.toString();
    }
    

    /**
     * Convenience function to set the value of the member variable {@link FeaturesMenuActivity#refreshPending}.
     *
     * @param isRefresh <code>true</code>  if the Preference GUI needs to be rebuilt, and <code>false</code>  otherwise.
     *
     * @see #isRefreshPending()
     */
    private static void setMenuRefreshPending(boolean isRefresh) {
        // Because the field is static, a value set here is seen by whichever instance resumes
        // next.
        refreshPending = isRefresh;
    }

}
