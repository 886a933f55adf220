/*
 * Lists the quick-menu functions of the plugin, each with a menu label and a prompt to show on
 * success (null for entries without one). Each constant turns itself into a MenuItem whose id is
 * its ordinal.
 */
package com.elvator.thirdapp.plugin.tiktok;

import com.elvator.thirdapp.plugin.bean.MenuItem;

public enum MainFun{
	Search("搜索",null),
	LiveEnter("进入直播","已为您打开直播"), 
	LocEnter("进入同城页","已为您打开同城页"),
	FollowEnter("进入关注页","已为您打开关注页"),
	RecommendEnter("进入推荐页","已为您打开推荐页"),
	Follow("点击关注","已关注"), 
	Like("喜欢点赞","已点赞"), 
	UnLike("取消点赞", "已取消点赞"), 
	CommendView("查看评论","已为您打开评论"),
	CommendPost("发布评论","已为您发布评论"),
	PrivateMsgForwarding("私信转发",null),
	AuthorPageEnter("进入当前作者主页","已为您打开作者主页"),
	FriendsNews("进入朋友动态","已为您打开朋友动态"),
	FriendsFind("发现好友",null),
	StartShooting("点击开拍","已为您点击开拍"),
	MsgView("查看消息","已为您打开消息"),
	CreateGroupChat("创建群聊",null),
	MyHomePage("我的主页",null);
	
	private final String desc;
	private final String successPrompt;
	MainFun(String desc, String successPrompt){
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
		// The id is the ordinal, which MainMenuImpl.isVisible maps back with values()[id], so
		// inserting or reordering constants shifts the id of every later entry (Follow is
		// currently 5).
		MenuItem menuItem = new MenuItem(ordinal(), desc);
		// Entries declared with a null prompt, such as Search, pass null here.
		TiktokUtil.setMenuSuccessPrompt(menuItem, successPrompt);
		return menuItem;
	}
}
