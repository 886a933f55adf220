// Stand-in for the host app's plug-in API: what the host hands a plug-in, with the members the
// plug-in calls.
package com.elvator.thirdapp.plugin;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;

public interface ISupport {
	Context getContext();

	AccessibilityService getAccessibilityService();

	String getLastScreenName();

	/** The first node on the active window that the cmd-node JSON selects, or null. */
	AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean tryScroll);

	/** The node of the first selector that finds one, or null. */
	AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String[] cmdNodeJsons);

	boolean clickCmdNode(String cmdNodeJson, boolean tryScroll);

	boolean clickCmdNode(String cmdNodeJson, boolean tryScroll, int index);

	boolean doSetTextAction(AccessibilityNodeInfoCompat node, String text);

	void recycleNodes(AccessibilityNodeInfoCompat... nodes);

	/** Runs the SOP file's steps for the menu item, then says how it went. */
	void executeSOP(IPlugin plugin, MenuItem menuItem, File sopFile);

	/** Says the text at once, after what is already being said. */
	void speakNowToEnd(String text);

	/** Queues the text on the plug-in's own speech, after what it already says. */
	void independentAddSpeak(String text);

	/** Stops the plug-in's own speech. */
	void independentStop();
}
