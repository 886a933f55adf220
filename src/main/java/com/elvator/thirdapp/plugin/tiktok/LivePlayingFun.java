/*
 * Lists the live-room menu items in the order that fixes their ids. toMenuItem uses the ordinal as
 * the id, and the tests map ids back through values()[id]. Inserting or moving a constant
 * therefore shifts the id of every constant after it.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

/**
 * 直播播放页面的菜单项，desc 是菜单名，successPrompt 为 null 时说“已为您打开：”加菜单名。
 */
public enum LivePlayingFun {
	CommendsReading("评论播报", null),
	GiftsReading("礼物播报", null),
	AllReading("评论礼物全部播报", null),
	SaySomething("说点什么", "已为您发送"),
	MoreEnter("更多", null),
	ShoppingEnter("购物车", null),
	RedHeartGiving("送小心心", "已为您送出小心心"),
	GiftsGiving("送礼物", "已为您打开礼物面板"),
	Follow("关注主播", "已关注"),
	JoinFanGroup("加入粉丝团", "已为您打开粉丝团"),
	AuthorPageEnter("进入主播主页", "已为您打开主播主页"),
	MoreLivesEnter("更多直播", null),
	BackHome("返回首页", "已为您返回首页");

	private final String desc;
	private final String successPrompt;
	LivePlayingFun(String desc, String successPrompt) {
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
		// The ordinal is the menu id, and LivePlayingMenuImpl maps it back through values()[id].
		MenuItem menuItem = new MenuItem(ordinal(), desc);
		TiktokUtil.setMenuSuccessPrompt(menuItem, successPrompt);
		return menuItem;
	}
}
