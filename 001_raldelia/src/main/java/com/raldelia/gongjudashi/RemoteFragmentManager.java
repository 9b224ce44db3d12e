/*
 * Lazily created singleton holding one shared list of fragments for the host's center panel.
 */
package com.raldelia.gongjudashi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the fragments that plugins hand to the host's center panel.
 */
public class RemoteFragmentManager {

	private static RemoteFragmentManager mInstance;
	private final List<BaseRemoteFragment> mFragments = new ArrayList<BaseRemoteFragment>();

	public static synchronized RemoteFragmentManager getInstance() {
		if (mInstance == null) {
			mInstance = new RemoteFragmentManager();
		}
		return mInstance;
	}

	/**
	 * Returns the live list, not a copy: plugins add to it directly, and clear empties it for
	 * every caller.
	 */
	public List<BaseRemoteFragment> getFragments() {
		return mFragments;
	}

	public void clear() {
		mFragments.clear();
	}
}
