package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

/**
 * 主播开播页面的菜单项，desc 是菜单名，successPrompt 为 null 时说“已为您打开：”加菜单名。
 */
public enum LiveBroadcastFun {
	CommendsReading("评论播报", null),
	GiftsReading("礼物播报", null),
	AllReading("评论礼物全部播报", null);

	private final String desc;
	private final String successPrompt;
	LiveBroadcastFun(String desc, String successPrompt) {
		this.desc = desc;
		this.successPrompt = successPrompt;
	}

	public String getDesc() {
		return desc;
	}

	public String getSuccessPrompt() {
		return successPrompt;
	}

	public MenuItem toMenuItem() {
		// The ordinal is the menu id, and LiveBroadcastMenuImpl maps it back through values()[id].
		MenuItem menuItem = new MenuItem(ordinal(), desc);
		TiktokUtil.setMenuSuccessPrompt(menuItem, successPrompt);
		return menuItem;
	}
}
