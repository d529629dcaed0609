package com.elrinor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elrinor.Place;
import com.elrinor.fragments.DetailsFragment;

import java.util.ArrayList;

/**
 * One DetailsFragment page per place, titled with the place name.
 */
public class DetailsFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private final ArrayList<Place> mPlaces;

	public DetailsFragmentPagerAdapter(FragmentManager fm, ArrayList<Place> places) {
		super(fm);
		mPlaces = places;
	}

	@Override
	public Fragment getItem(int position) {
		return DetailsFragment.newInstance(getPlace(position).placeId);
	}

	@Override
	public int getCount() {
		return mPlaces.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		final Place place = getPlace(position);
		return place != null ? place.name : null;
	}

	/**
	 * Returns the place at this position, or null out of range.
	 */
	public Place getPlace(int position) {
		if (position < 0 || position >= mPlaces.size())
			return null;
		return mPlaces.get(position);
	}

	/**
	 * Returns the position of the place with this id, or 0 when there is none.
	 */
	public int getPlacePosition(String placeId) {
		if (placeId == null)
			return 0;
		for (int i = 0; i < mPlaces.size(); i++) {
			if (placeId.equals(mPlaces.get(i).placeId))
				return i;
		}
		return 0;
	}
}
