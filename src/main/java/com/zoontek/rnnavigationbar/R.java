package com.zoontek.rnnavigationbar;

public final class R {
	private R() {}
	public static final class attr {
		private attr() {}
		public static int enforceNavigationBarContrast = 2130903176;
	}
}
