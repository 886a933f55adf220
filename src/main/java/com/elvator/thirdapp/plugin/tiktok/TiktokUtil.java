/*
 * Holds static helpers shared by the plug-ins. isInApp reads the active window's root package,
 * setMenuSuccessPrompt stores an item's prompt, and the two speech helpers pass straight to the
 * host's ISupport.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.MenuItem;

public class TiktokUtil {
	private static final String PACKAGE_NAME = "com.ss.android.ugc.aweme";

	/**
	 * 当前活动窗口的根节点是否属于抖音，没有活动窗口时为 false。
	 */
	public static boolean isInApp(ISupport iSupport) {
		AccessibilityNodeInfo root = iSupport.getAccessibilityService().getRootInActiveWindow();
		if (root == null) {
			return false;
		}
		boolean retVal = TextUtils.equals(PACKAGE_NAME, root.getPackageName());
		// The root is recycled once its package has been read. A null root returns earlier, so
		// recycle only sees a real node.
		root.recycle();
		return retVal;
	}

	/**
	 * 菜单执行成功后宿主播报的提示语，null 原样传入。
	 */
	public static void setMenuSuccessPrompt(MenuItem menuItem, String successPrompt) {
		menuItem.setSuccessPrompt(successPrompt);
	}

	/**
	 * 在插件自己的播报队列末尾加入一段话。
	 */
	public static void independentAddSpeak(ISupport iSupport, String text) {
		iSupport.independentAddSpeak(text);
	}

	/**
	 * 停止插件自己的播报。
	 */
	public static void independentStop(ISupport iSupport) {
		iSupport.independentStop();
	}
}
