/*
 * Eight plugin activity classes that add nothing to DLBasePluginActivity, giving a test plugin
 * several distinct activities to declare and start by name.
 */
package com.raldelia.test.tools;

import com.ryg.dynamicload.DLBasePluginActivity;

/** Test plugin activities for the grid. */
public class Tools {

	/**
	 * As static nested classes, their binary names take the form
	 * com.raldelia.test.tools.Tools$Tool1.
	 */
	public static class Tool1 extends DLBasePluginActivity {
	}

	public static class Tool2 extends DLBasePluginActivity {
	}

	public static class Tool3 extends DLBasePluginActivity {
	}

	public static class Tool4 extends DLBasePluginActivity {
	}

	public static class Tool5 extends DLBasePluginActivity {
	}

	public static class Tool6 extends DLBasePluginActivity {
	}

	public static class Tool7 extends DLBasePluginActivity {
	}

	public static class Tool8 extends DLBasePluginActivity {
	}}

