/*
 * Implements a plugin that offers the MainFun entries as a quick menu inside the target app's
 * package and drives several of them through accessibility nodes. isMatch must run before the
 * other methods. It stores the ISupport, and it records whether a visible follow button exists,
 * which marks a video page rather than a live page. isVisible uses that flag to show or hide the
 * video-only entries and the like and unlike pair. Selecting an entry hands a JSON file named
 * after the item to ISupport.executeSOP. executeTask runs the named actions: filling a comment
 * box, opening the author page, and posting a comment.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainMenuImpl implements IPlugin {

	/**
	 * Assigned only in isMatch, but isVisible and executeTask dereference it, so they depend on an
	 * earlier isMatch call.
	 */
	private ISupport iSupport;
	/**
	 * Holds the result of the last successful isMatch; a failed match returns early and leaves the
	 * previous value in place.
	 */
	private boolean isVideo;

	public int getType() {
		return 0;
	}

	public String getName() {
		//插件功能介绍
		return "抖音快捷菜单";
	}

	public boolean isMatch(final ISupport iSupport) {
		this.iSupport = iSupport;
		boolean retVal = TiktokUtil.isInApp(iSupport);
		//当获取不到“关注”按钮按钮的时候，认定为是直播界面，否则是作品界面。
		if (!retVal) {
			return false;
		}
		String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"关注\","
				+ "\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";

		AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
		this.isVideo = node != null;
		iSupport.recycleNodes(node);

		return true;
	}

	public String getPackageName() {
		return "com.ss.android.ugc.aweme";
	}

	public int getVesionCode() {
		return 1;
	}

	public String getMenuOrderKey() {
		return "tiktop.main.menu.v1";
	}

	/**
	 * Items follow declaration order, so each item's id matches its index both in this list and in
	 * MainFun.values().
	 */
	public List<MenuItem> getMenuItems() {
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		MainFun[] mainFuns = MainFun.values();

		for (int i = 0; i < mainFuns.length; ++i) {
			MainFun mainFun = mainFuns[i];
			menuItems.add(mainFun.toMenuItem());
		}

		return menuItems;
	}

	public boolean isVisible(MenuItem menuItem) {
		int id = menuItem.getId();
		// Works only for ids produced by MainFun.toMenuItem; any id outside 0..17 throws
		// ArrayIndexOutOfBoundsException.
		MainFun mainFun = MainFun.values()[id];
		switch (mainFun) {
			case CommendPost:
			case Follow:
			case CommendView:
			case PrivateMsgForwarding:
			case AuthorPageEnter:
				// These entries need a video page, so they follow the flag set by the last
				// isMatch.
				return isVideo;
			case Like:
			case UnLike:
			//判断是否已点赞，如果已点赞则隐藏"喜欢点赞"，如果未点赞则隐藏"取消点赞"
				if(isVideo) {
					String cmdNodeJson;
					// Like shows only when an unselected like icon is found, and UnLike only when
					// a selected one is, so each entry appears only in its matching like state.
					if (mainFun == MainFun.Like) {
						cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"未选中，喜欢\",\"index\":0,\"visibleToUser\":true}";
					} else {
						cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"desc\":\"已选中，喜欢\",\"index\":0,\"visibleToUser\":true}";
					}

					AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, false);
					boolean retVal = (node != null);
					iSupport.recycleNodes(node);
					return retVal;
				}
				// On a live page neither like entry is shown.
				return false;
			default:
				return true;
		}
	}

	public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
		Context context = iSupport.getContext();
		File dir = new File(context.getFilesDir(), "plugin/" + getPackageName());
		// The script path is files/plugin/<package>/<item name>.json, with slashes removed from
		// the name so it stays one file name; for example, "a/b" becomes ab.json.
		File file = new File(dir, menuItem.getName().replace("/", "") + ".json");
		iSupport.executeSOP(this, menuItem, file);
	}

	public boolean isRunning() {
		return false;
	}

	public boolean onGesture(int gestureId) {
		return false;
	}

	public boolean onKeyEvent(KeyEvent keyEvent) {
		return false;
	}

	public void onAccessibilityEvent(AccessibilityEvent event) {

	}

    /**
	 * 供插件主动执行的行为，利用无障碍的能力进行操作.
	 * @param task
	 * @param inputModuleResult
     */
	@SuppressLint("InlinedApi")
	@Override
	public ExeResult executeTask(AutomationTask task, String inputModuleResult) throws Exception {
		// Branches set success only when they act on a node, so unknown actions and nodes that are
		// not found return this object untouched.
		ExeResult exeResult = new ExeResult();
		
		if(TextUtils.equals(task.getAction(), "setComment")){	//评论设置
			// The task params carry a node selector in the same JSON form as the literal selectors
			// used elsewhere in this class.
			AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(task.getParams(), false);
			if(node != null){
					boolean ret = iSupport.doSetTextAction(node, inputModuleResult);

					iSupport.recycleNodes(node);
					exeResult.setSuccess(ret);
			}
		}else if(TextUtils.equals(task.getAction(), "AuthorPageEnter")) {	//进入当前作者主页
			// 1.查找“关注”按钮节点
			String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"关注\","
					+ "\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";

			AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
			if(node != null) {
				// 2.在父节点中找到“关注”按钮，点击紧随其后的兄弟节点进入作者主页
				AccessibilityNodeInfoCompat pNode = node.getParent();
				for(int i=0; i < pNode.getChildCount(); i++) {
					AccessibilityNodeInfoCompat child = pNode.getChild(i);
					try {
						if(child == null){
							continue;
						}
						if(TextUtils.equals("android.widget.Button", child.getClassName()) 
								&& TextUtils.equals("关注", child.getContentDescription())){
							// If the follow button is the last child, there is nothing to click
							// and success stays unset, but the loop still stops.
							if(i+1 < pNode.getChildCount()){
								AccessibilityNodeInfoCompat temp = pNode.getChild(i+1);
								boolean ret = temp.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
								exeResult.setSuccess(ret);
								
								iSupport.recycleNodes(temp);
							}
							break;
						}
					} finally{
						// Runs on every path, including continue and break, so each child fetched
						// in the loop gets recycled.
						iSupport.recycleNodes(child);
					}
				}
				iSupport.recycleNodes(node, pNode);
			}
		}else if(TextUtils.equals(task.getAction(), "CommendPost")) {	//发布评论
			// 1.根据参数查找“评论”编辑框的节点
			AccessibilityNodeInfoCompat node = iSupport.getAccessibilityNodeInfoCompatByCmdNode(task.getParams(), false);
			if(node != null){
				Bundle arguments = new Bundle();
				arguments.putCharSequence(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, inputModuleResult);

				// Focus is requested first and its result is ignored; only the set-text result
				// decides whether to look for the send control.
				node.performAction(AccessibilityNodeInfoCompat.ACTION_FOCUS);
				boolean ret = node.performAction(AccessibilityNodeInfoCompat.ACTION_SET_TEXT, arguments);
				if(ret) {
					// node无法获取到发送按钮，取巧于发送按钮放在输入框后面，需要去遍历输入框的兄弟节点
					AccessibilityNodeInfoCompat pNode = node.getParent();
					// Walks backward from the last child and clicks the first visible ImageView;
					// index 0 is never checked. If no ImageView matches, ret keeps the true from
					// setting the text.
					for(int i = pNode.getChildCount() - 1; i > 0; i--) {
						AccessibilityNodeInfoCompat child = pNode.getChild(i);
						try {
							if(child == null || !child.isVisibleToUser()){
								continue;
							}

							if(TextUtils.equals("android.widget.ImageView", child.getClassName())) {
								ret = child.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
								break;
							}
						} finally {
							iSupport.recycleNodes(child);
						}
					}
					iSupport.recycleNodes(pNode);
				}
				iSupport.recycleNodes(node);

				// Reports the click result when an ImageView was clicked, and otherwise the
				// set-text result.
				exeResult.setSuccess(ret);
			}
		}  else if(TextUtils.equals(task.getAction(), "pluginCustom")){	//自定义节点
			// Custom node actions report success without acting here.
			exeResult.setSuccess(true);
		}

		return exeResult;
	}
}
