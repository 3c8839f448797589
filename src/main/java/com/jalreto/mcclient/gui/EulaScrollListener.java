/*
 * Callback for scrolled EULA content reaching its bottom.
 */
package com.jalreto.mcclient.gui;

public interface EulaScrollListener {
	
	public abstract void onBottomReached();

}
