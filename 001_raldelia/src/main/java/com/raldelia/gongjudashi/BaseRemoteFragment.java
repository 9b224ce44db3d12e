package com.raldelia.gongjudashi;

import android.support.v4.app.Fragment;

/**
 * A fragment that a plugin puts into RemoteFragmentManager for the host's center panel.
 */
public class BaseRemoteFragment extends Fragment {
}
