/*
 * Parsed payload holding the "ver" number and app entries in order.
 */
package com.raldelia.lib.recommend;

import com.raldelia.lib.recommend.bean.FreeApp;

import java.util.List;

public class RecommendInfo {
	public int version;
	public List<FreeApp> items;

}
