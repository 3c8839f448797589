/*
 * Immutable about screen row holding its title id, summary and owning AboutInfo screen, all set
 * once.
 */
package com.jalreto.mcclient.gui.settings;

/**
 * One row of the about screen: a title string id (0 for none) and a summary text.
 */
final class AboutItem {

	final AboutInfo owner;
	final int titleId;
	final String summary;

	AboutItem(AboutInfo owner, int titleId, String summary) {
		this.owner = owner;
		this.titleId = titleId;
		this.summary = summary;
	}
}
