/*
 * Pages through a list of places, one QuizFragment per page, built from the place id that the
 * inherited getPlace returns for that position.
 */
package com.elrinor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.elrinor.Place;
import com.elrinor.fragments.QuizFragment;

import java.util.ArrayList;

public class QuizFragmentPagerAdapter extends DetailsFragmentPagerAdapter {

	public QuizFragmentPagerAdapter(FragmentManager fm, ArrayList<Place> places) {
		super(fm, places);
	}

	@Override
	public Fragment getItem(int position) {
		return QuizFragment.newInstance(getPlace(position).placeId);
	}
}
