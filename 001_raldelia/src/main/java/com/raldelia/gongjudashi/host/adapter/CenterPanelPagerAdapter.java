/*
 * Supplies pager pages from a fragment list given through setFragments; before a list is set the
 * pager sees zero pages and getItem returns null, and positions index the list directly.
 */
package com.raldelia.gongjudashi.host.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.raldelia.gongjudashi.BaseRemoteFragment;

import java.util.List;

public class CenterPanelPagerAdapter extends FragmentPagerAdapter {

	List<BaseRemoteFragment> mList;

	public CenterPanelPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setFragments(List<BaseRemoteFragment> list) {
		mList = list;
	}

	@Override
	public BaseRemoteFragment getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}
}
