/*
 * Stand-in for the IR code library (com.ircode.util.IRCode): a few brands per
 * appliance type and how many codes each brand has, no code data. Brand 0
 * stands for none; the app's BRAND_* arrays list these brands from index 1
 * in this order. A code is numbered by its place in its type's library: the
 * codes of the brands before it, plus the step within its brand; -1 when
 * brand or step is out of range.
 * a() loads the library (here there is nothing to load).
 * a, b, c, d, e(brand, step) give a code of one type each; the callers don't
 * show which type is which, so this takes the order of IPCSettingRemoteCtrl's
 * wrappers A to E (c, e, b, a, d) against the types of the add screen
 * (TV, DVD, set-top box, fan, projector).
 */
package com.ircode.util;

public class IRCode {
	private static final int TV = 0, AC = 1, DVD = 2, STB = 3, FAN = 4, PROJECTOR = 5;

	private static final String[][] BRANDS = {
		{null, "Sony", "Samsung", "LG", "Philips", "Panasonic"},
		{null, "Gree", "Midea", "Haier", "Daikin"},
		{null, "Sony", "Philips", "Pioneer"},
		{null, "Huawei", "ZTE", "Skyworth"},
		{null, "Midea", "Gree", "Panasonic"},
		{null, "Epson", "BenQ", "Optoma"},
	};

	private static final int[][] CODE_COUNTS = {
		{0, 6, 5, 4, 3, 3},
		{0, 5, 4, 3, 3},
		{0, 4, 3, 2},
		{0, 3, 3, 2},
		{0, 3, 2, 2},
		{0, 3, 2, 2},
	};

	public void a() {
		// the tables above are the whole library: nothing to load
	}

	public int a(int brand, int step) {
		return code(FAN, brand, step);
	}

	public int b(int brand, int step) {
		return code(STB, brand, step);
	}

	public int c(int brand, int step) {
		return code(TV, brand, step);
	}

	public int d(int brand, int step) {
		return code(PROJECTOR, brand, step);
	}

	public int e(int brand, int step) {
		return code(DVD, brand, step);
	}

	public int getTvBrandIndex(String name) {
		return brandIndex(TV, name);
	}

	public int getAcBrandIndex(String name) {
		return brandIndex(AC, name);
	}

	public int getDvdBrandIndex(String name) {
		return brandIndex(DVD, name);
	}

	public int getStbBrandIndex(String name) {
		return brandIndex(STB, name);
	}

	public int getFanBrandIndex(String name) {
		return brandIndex(FAN, name);
	}

	public int getProjectorBrandIndex(String name) {
		return brandIndex(PROJECTOR, name);
	}

	public int getTvCodeCount(int brand) {
		return codeCount(TV, brand);
	}

	public int getAcCodeCount(int brand) {
		return codeCount(AC, brand);
	}

	public int getDvdCodeCount(int brand) {
		return codeCount(DVD, brand);
	}

	public int getStbCodeCount(int brand) {
		return codeCount(STB, brand);
	}

	public int getFanCodeCount(int brand) {
		return codeCount(FAN, brand);
	}

	public int getProjectorCodeCount(int brand) {
		return codeCount(PROJECTOR, brand);
	}

	private int brandIndex(int type, String name) {
		for (int i = 1; i < BRANDS[type].length; i++)
			if (BRANDS[type][i].equals(name))
				return i;
		return -1;
	}

	private int codeCount(int type, int brand) {
		return brand > 0 && brand < CODE_COUNTS[type].length ? CODE_COUNTS[type][brand] : 0;
	}

	private int code(int type, int brand, int step) {
		if (step < 0 || step >= codeCount(type, brand))
			return -1;
		int code = step;
		for (int i = 1; i < brand; i++)
			code += CODE_COUNTS[type][i];
		return code;
	}
}
