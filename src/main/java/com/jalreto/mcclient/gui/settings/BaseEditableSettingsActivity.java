/*
 * Base for preference screens where clicking a preference opens an editor dialog (a
 * PreferenceDialogBase) that the subclass supplies. The activity tracks whether anything changed
 * and which dialog is open. Across configuration changes, it hands both on through the retained
 * non-configuration instance. After recreation, onCreate loads the subclass's preference XML and
 * then restores the changed flag, reopening an editor if one was active.
 */
package com.jalreto.mcclient.gui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jalreto.mcclient.gui.SipServiceWrapper;

/**
 * Base class to implement an editable settings GUI.
 * It supports preference dialogs of type {@link PreferenceDialogBase}.
 */
public abstract class BaseEditableSettingsActivity extends SherlockPreferenceActivity {
    /**
     * Flag set by child that indicates if settings have been changed and need to be committed
     */
    protected boolean changed = false;
    /**
     * The currently active preference handler.
     */
    PreferenceDialogBase currentHandler;

    /**
     * Listener registered with the current preference handler
     */
    private final HandlerListener handlerListener = new EditableHandlerListener(this);

    /**
     * For implementing instances, determines whether any changed settings require commit
     *
     * @return true if commit is required
     */
    protected abstract boolean isSaveRequired();

    /**
     * Instantiates the implemention class specific preference handler
     *
     * @return the preference handler
     */
    protected abstract PreferenceDialogBase createHandler();

    /**
     * Creates the implementation's preference handler and starts it
     */
    private void attachHandler() {
        // createHandler may return null, in which case nothing is shown and currentHandler stays
        // null. That null also decides how state is saved on rotation.
        currentHandler = createHandler();

        if (currentHandler != null) {
            // The listener is attached before show(), so the handler can report events from the
            // moment it appears.
            currentHandler.setHandlerListener(handlerListener);
            currentHandler.show();
        }
    }

    protected abstract int getPreferencesResource();

    /**
     * Called when activity first created.
     *
     * @param savedInstanceState Recall retained state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded before restoreState, because restoring looks preferences
        // up by key.
        addPreferencesFromResource(getPreferencesResource());

        restoreState();
    }

    protected abstract void onSettingsReady();

    /**
     * Convenience method to restore state, used by {@link #onCreate(Bundle)}.
     */
    private void restoreState() {
        // Restore state of editing on preference handlers
        SavedState savedState;
        // Returns whatever onRetainNonConfigurationInstance gave the previous instance, or null on
        // a fresh start.
        savedState = (SavedState) getLastNonConfigurationInstance();
        // Restore dialog and recall changed state
        if (savedState != null) {
            changed = savedState.isChanged();
            // An editor is reopened only when both the key and the handler state were saved, which
            // happens only if an editor was open at rotation.
            if (savedState.getHandlerState() != null && savedState.getHandlerKey() != null) {
                findPreference(savedState.getHandlerKey());
                attachHandler();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (changed) {
                SipServiceWrapper.getInstance();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Call this in implementing class onPreferenceTreeClick to set up the appropriate preference handler.
     *
     * @param preferenceScreen the preference screen
     * @param preference       the selected preference
     * @return always false
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Any click on any preference creates and shows a new handler from the subclass. Returning
        // false leaves the click to the default handling.
        attachHandler();
        return false;
    }

    /**
     * Called by Android framework to initialize a new instance on orientation change.
     * Saves state if we are editing in a preference handler.
     *
     * @return A SavedState object with stored unsaved data and a stored state
     * of the currently editing preference handler
     * @see SavedState
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        SavedState savedState;
        // Save preference state if we are editing
        if (currentHandler == null) {
            // With no open editor, state is kept only if something changed. Otherwise null is
            // returned, and the new instance starts with changed false.
            savedState = changed ? new SavedState(null, null, changed) : null;
        } else {
            // This requires the open handler to have a preference, because its key is stored so
            // the editor can be identified after recreation.
            savedState = new SavedState(currentHandler.getPreference().getKey(), currentHandler.getState(), changed);
        }
        return savedState;
    }

    /**
     * Convenience method to search the array specified by arrayResource for value.
     *
     * @param arrayResource Array to find the index of the given value
     * @param value         Value to search for
     * @return The position of value in the specified array
     */
    private int indexOfValue(int arrayResource, String value) {
        String[] array = getResources().getStringArray(arrayResource);
        int index = 0;
        // The loop does not stop at the first match, so the last matching index wins. If nothing
        // matches, the result is 0, the same as a match at the first position.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) index = i;
        }
        return index;
    }

    private String stringArrayItem(int arrayResource, int index) {
        String[] array = getResources().getStringArray(arrayResource);
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return array[index];
    }

    protected static boolean allowsEditing() {
        return false;
    }

    private static boolean isLegacyMode() {
        return false;
    }

    private BaseEditableSettingsActivity getSelf() {
        return this;
    }
}
