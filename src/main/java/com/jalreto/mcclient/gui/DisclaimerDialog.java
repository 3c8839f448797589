/*
 * Shows a one-time agreement page, an asset HTML file in a WebView wrapped in a scroll view,
 * inside a dialog that cannot be cancelled. Whether it has already been shown is read from shared
 * preferences under a key the caller chooses. show() returns whether a dialog actually went on
 * screen, so a caller can continue at once on false. Reaching the bottom, the buttons and keys are
 * handed to listener objects that receive this instance, and the accept listener also receives the
 * preferences.
 */
package com.jalreto.mcclient.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

public final class DisclaimerDialog {
	private static final String TAG = DisclaimerDialog.class.getSimpleName();

	/**
	 * Each document has its own key, so the EULA and the privacy page are tracked independently.
	 */
	protected static final String EULA_SHOWN_KEY = "com.jalreto.mcclient.eula_already_shown";
	protected static final String PRIVACY_SHOWN_KEY = "com.jalreto.mcclient.privacy_already_shown";
	protected static final String EULA_URL = "file:///android_asset/eula/it/eula.htm";
	protected static final String PRIVACY_URL = "file:///android_asset/eula/it/privacy.htm";

	private final String url;

	public DisclaimerDialog(Context context, DisclaimerCallbacks disclaimercallbacks, String prefKey, String url)
	{
	    this.context = context;
	    this.callback = disclaimercallbacks;
	    this.prefKey = prefKey;
	    this.url = url;
	}
	
	
	public final boolean show()
	{
		boolean shown = false;
		
		// prefKey, url and callback must all be present. Otherwise only a warning is logged and
		// false is returned.
		if(AppUtils.isNotEmpty(prefKey) && AppUtils.isNotEmpty(url) && callback != null)
		{
			try{
				SharedPreferences sharedpreferences = context.getSharedPreferences("SharedPrefsMcClient", MCClient.MODE_PRIVATE);
				// A missing key counts as not yet shown, so on first use the dialog appears.
				boolean alreadyShown = sharedpreferences.getBoolean(prefKey, false);
				
				if(!alreadyShown)
				{
					String title = context.getString(R.string.eula_title);
					DisclaimerScrollView scrollView = new DisclaimerScrollView(context);

					WebView webView = new WebView(context);
					webView.loadUrl(url);
					scrollView.addView(webView);
					scrollView.setOnBottomReachedListener(new EulaBottomListener(this));
					
					dialog = (new android.app.AlertDialog.Builder(context))
							.setTitle(title)
							.setView(scrollView)
							.setPositiveButton(R.string.dialog_approve, new DisclaimerAcceptListener(this, sharedpreferences))
							.setNegativeButton(R.string.dialog_cancel, new DisclaimerDeclineListener(this))
							.setOnKeyListener(new DisclaimerKeyListener(this))
							.setCancelable(false)
							.create();
					dialog.show();
					
					// AlertDialog buttons are only available once the dialog has been shown, which
					// is why they are fetched after show().
					Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					int versionApi = Build.VERSION.SDK_INT;
					// Below API 14 both buttons start disabled, so the user cannot answer until
					// something enables them. From API 14 up they can be pressed at once.
					if (versionApi < 14)
					{
						positiveButton.setEnabled(false);
						negativeButton.setEnabled(false);
					}
					shown = true;
				}
			}catch(Exception ex)
			{
				// The failure is only printed, and shown stays false.
				ex.printStackTrace();
			}
		}
		else
		{
			Logger.warn(TAG, "show() missing parameters, can't display the dialog!");
		}	
		
		return shown;
	}
	
	final DisclaimerCallbacks callback;
	AlertDialog dialog;
	final String prefKey;
	private final Context context;

	public static class DisclaimerScrollView extends ScrollView {
	
		EulaScrollListener bottomListener;

		public DisclaimerScrollView(Context context) {
			super(context);
		}

		public DisclaimerScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public DisclaimerScrollView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	
		private EulaScrollListener getBottomListener()
		{
			return bottomListener;
		}
	
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			View view = this.getChildAt(this.getChildCount()-1);
			// Pixel distance between the visible bottom and the last child's bottom. For example,
			// a child bottom of 2000, a height of 800 and a scrollY of 1200 give 0. Only an exact
			// 0 fires, and it fires again on each scroll event that lands at the end.
			int diff = (view.getBottom() - (this.getHeight() + this.getScrollY()));
		
			if(diff == 0 && bottomListener != null)
				bottomListener.onBottomReached();
			super.onScrollChanged(l, t, oldl, oldt);
		}
	
		public void setOnBottomReachedListener(EulaScrollListener eulascrolllistener)
		{
			bottomListener = eulascrolllistener;
		}
	}
}
