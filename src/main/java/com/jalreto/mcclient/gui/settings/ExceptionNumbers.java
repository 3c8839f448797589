/*
 * Lets the user keep a list of exception numbers, stored as one string in SettingsStore under
 * "FMCNumberSettings"/"exception_numbers" with each entry followed by SEPARATOR. loadNumbers fills
 * the in-memory list when the activity object is built. The add button parses the input into that
 * list through saveNumbers, and delete buttons in the list rows remove entries by position. Each
 * change rewrites the whole stored string and refreshes the list adapter.
 */
package com.jalreto.mcclient.gui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class provides exception numbers.
 */
public class ExceptionNumbers extends SherlockActivity implements View.OnClickListener {

	public static final String TAG = "ExceptionNumbers";
	public static final String SEPARATOR = "-";
    private EditText numberInput;
    private Button addButton;
    private ListView numberList;
    private boolean dirty = false;
    public static int count = 0;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.exception_numbers);
        numberInput = (EditText) findViewById(R.id.EditText01);
        addButton = (Button) findViewById(R.id.Button01);
        addButton.setOnClickListener(this);
        numberList = (ListView) findViewById(R.id.list);
        numberList.setAdapter(new ExceptionNumbersAdapter(this, this));
    }

    /**
     * Filled when the object is constructed, before onCreate runs, so loadNumbers relies on
     * SipService.getContext() already being available.
     */
    final ArrayList numbers = loadNumbers();
    
    public static ArrayList loadNumbers() {
       	String s = SettingsStore.getValue(SipService.getContext(), "FMCNumberSettings", "exception_numbers");
    	ArrayList numbers = new ArrayList();
    	if (!AppUtils.isEmpty(s)) {
    		// Commas are turned into SEPARATOR so either delimiter splits entries. The trailing
    		// SEPARATOR written on save leaves no empty last entry, because String.split drops
    		// trailing empty strings.
    		s= s.replaceAll(",", SEPARATOR);
    	    for (String ns: s.split(SEPARATOR)) {numbers.add(ns);}    			
    	}
    	return numbers;
    }
    
    public static void addNumber(String number) {
    	saveNumbers(number,new ArrayList());    	
    }

    private static void saveNumbers(String s, ArrayList numbers) {
    	s= s.trim();
		// hyphens only group a number's digits; commas separate the numbers
		s= s.replace(SEPARATOR, "");
		s= s.replaceAll(",", SEPARATOR);
		// Example: " 123-45,678 " becomes "12345-678" and splits into "12345" and "678". Entries
		// already in the list are skipped.
		for (String ns: s.split(SEPARATOR)) {
			if (!numbers.contains(ns)) numbers.add(ns);
		}
        String items = "";
        Iterator it = numbers.iterator();
        while (it.hasNext()) {
            // Each entry gets a trailing SEPARATOR, so ["999","12345"] is stored as "999-12345-".
            items = items + (String)it.next() + SEPARATOR;
        }
    	SettingsStore.putString(SipService.getContext(), "FMCNumberSettings", "exception_numbers", items);
    }
    
	@Override
	public void onClick(View v) {
		if (v == addButton) {
			// Add a row
			if (!AppUtils.isEmpty(numberInput.getText().toString())) {
				ExceptionNumbers.saveNumbers(numberInput.getText().toString(), numbers);
				((ExceptionNumbersAdapter)numberList.getAdapter()).notifyDataSetChanged();
				numberInput.setText("");
				dirty = true;
			} 
		} else {
			if (v.getId() == R.id.ButtonDelete) {
				// Delete a row
				numbers.remove(Integer.parseInt(v.getTag().toString()));
				// Rewrites the stored string in the same entry-plus-SEPARATOR format that
				// saveNumbers uses.
				String items="";
				Iterator it = numbers.iterator();
				while (it.hasNext()) {items = items + (String)it.next() + SEPARATOR;}
				SettingsStore.putString(SipService.getContext(), "FMCNumberSettings", "exception_numbers",items);				
				((ExceptionNumbersAdapter)numberList.getAdapter()).notifyDataSetChanged();
				dirty = true;
			}
		}
	}

}
