/*
 * Tells the favourites adapter its data changed and redraws the list, doing nothing while the
 * fragment has no adapter.
 */
package com.jalreto.mcclient.gui;

final class FavoritesRedrawRunnable implements Runnable
{
	final FavoritesFragment fragment;

	FavoritesRedrawRunnable(FavoritesFragment favoritesFragment)
	{
		fragment = favoritesFragment;
	}

	@Override
	public final void run()
	{
		if (fragment.adapter != null)
		{
		    fragment.adapter.notifyDataSetChanged();
		    fragment.favoritesList.invalidate();
		}
	}
}
