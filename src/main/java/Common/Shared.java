/*
 * Process-wide static state: the current login info, a fixed list of game areas built on first
 * request, and an exit flag.
 */
package Common;

import Login.LoginInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Shared {
	private static LoginInfo loginInfo = new LoginInfo();

	private static List<Map<String, Object>> qqsmSites = null;

	/**
	 * Built once, on the first call. Each entry maps "site" to an Integer id (0, 1, 2, in that
	 * order) and "gameAreaName" to a display label.
	 */
	public static List<Map<String, Object>> getQqsmSites() {
		if (qqsmSites == null) {
			qqsmSites = new ArrayList<Map<String, Object>>();
			Map<String, Object> map0 = new HashMap<String, Object>();
			Map<String, Object> map1 = new HashMap<String, Object>();
			Map<String, Object> map2 = new HashMap<String, Object>();
			map0.put("site", 0);
			map0.put("gameAreaName", "电信一区");
			qqsmSites.add(map0);
			map1.put("site", 1);
			map1.put("gameAreaName", "网通一区");
			qqsmSites.add(map1);
			map2.put("site", 2);
			map2.put("gameAreaName", "电信二区");
			qqsmSites.add(map2);
		}
		return qqsmSites;
	}
	
	public static LoginInfo getLogininfo() {
		return loginInfo;
	}

	/**
	 * Replaces the object rather than clearing it, so references taken earlier from getLogininfo
	 * still point at the old data.
	 */
	public static void cleanLoginInfo() {
		loginInfo = new LoginInfo();
	}
	
	public static boolean isExit = false;
}
