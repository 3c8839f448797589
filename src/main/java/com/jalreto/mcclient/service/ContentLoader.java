/*
 * Subclasses supply query(). This base runs it on a worker thread, caches the latest cursor,
 * delivers it while the loader is started, and closes any cursor that is replaced, canceled or
 * left over after reset.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader of a cursor over the client's own store (no content provider): queries off the UI
 * thread, keeps the last cursor, and queries again on onContentChanged().
 */
public abstract class ContentLoader extends AsyncTaskLoader<Cursor> {

	private Cursor cursor;

	protected ContentLoader(Context context) {
		super(context);
	}

	/** Runs the query (on a worker thread). */
	protected abstract Cursor query();

	@Override
	public final Cursor loadInBackground() {
		Cursor result = query();
		if (result != null) {
			// fills the cursor window here rather than on the UI thread
			result.getCount();
		}
		return result;
	}

	@Override
	public void deliverResult(Cursor data) {
		// A result that arrives after reset has no receiver, so it is closed here.
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		}
		// The old cursor is closed only after the new one is delivered, so the UI never holds a
		// closed cursor in between. It is skipped when the same cursor is delivered again from
		// onStartLoading.
		Cursor old = cursor;
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		if (old != null && old != data && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		// Shows the cached cursor at once, then reloads only when content changed or nothing is
		// cached.
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// A load that finishes after cancelling goes to onCanceled, which closes its cursor.
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		if (data != null && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Stops any running load before the cached cursor is closed and cleared.
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
