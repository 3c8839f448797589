/*
 * Notifies the adapter and invalidates the favourites list, skipping both until the fragment has
 * an adapter.
 */
package com.jalreto.mcclient.gui;

final class FavoritesRefreshRunnable implements Runnable
{
	final FavoritesFragment fragment;

	FavoritesRefreshRunnable(FavoritesFragment favoritesfragment)
	{
		fragment = favoritesfragment;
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
