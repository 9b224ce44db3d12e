/*
 * Contract for turning raw fetched content into FreeApp entries.
 */
package com.raldelia.lib.recommend.parser;

import com.raldelia.lib.recommend.bean.FreeApp;

import java.util.List;

public interface FreeAppParser {

    public List<FreeApp> parseFreeApps(Object originContent);
}
