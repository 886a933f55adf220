// Stand-in for the host app that loads the plug-in: a plain accessibility service that hands
// itself to the plug-in as its ISupport and works on the screen that the service is given. What
// it says is kept in said, and the stops of the plug-in's own speech in stops.
package com.elvator.thirdapp.plugin;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the plug-in's node lookups by walking the active window's tree depth first and keeping
 * the first node whose given selector keys (className, viewId, visibleToUser, desc, text) all
 * match, with desc and text matched by containment unless matcheWithEquals is set; clicks and the
 * click steps of an SOP file both go through that lookup, and an SOP run ends with one spoken
 * result.
 */
public class StubSupport extends AccessibilityService implements ISupport {
	public final List<String> said = new ArrayList<>();
	public int stops;
	/** What the host's voice input would give an SOP step. */
	public String input;
	private String lastScreenName;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			lastScreenName = String.valueOf(event.getClassName());
		}
	}

	@Override
	public void onInterrupt() {
	}

	public Context getContext() {
		return this;
	}

	public AccessibilityService getAccessibilityService() {
		return this;
	}

	public String getLastScreenName() {
		return lastScreenName;
	}

	public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNode(String cmdNodeJson, boolean tryScroll) {
		AccessibilityNodeInfo root = getRootInActiveWindow();
		try {
			AccessibilityNodeInfo node = root == null ? null : find(root, new JSONObject(cmdNodeJson));
			return node == null ? null : AccessibilityNodeInfoCompat.wrap(node);
		} catch (Exception e) {
			return null;
		}
	}

	public AccessibilityNodeInfoCompat getAccessibilityNodeInfoCompatByCmdNodes(String[] cmdNodeJsons) {
		for (String cmdNodeJson : cmdNodeJsons) {
			AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, false);
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	/** Depth first, the node itself before its children. */
	private AccessibilityNodeInfo find(AccessibilityNodeInfo node, JSONObject cmd) {
		if (matches(node, cmd)) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfo child = node.getChild(i);
			AccessibilityNodeInfo found = child == null ? null : find(child, cmd);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private boolean matches(AccessibilityNodeInfo node, JSONObject cmd) {
		boolean equals = cmd.optBoolean("matcheWithEquals");
		return (!cmd.has("className") || TextUtils.equals(cmd.optString("className"), node.getClassName()))
				&& (!cmd.has("viewId") || TextUtils.equals(cmd.optString("viewId"), node.getViewIdResourceName()))
				&& (!cmd.has("visibleToUser") || cmd.optBoolean("visibleToUser") == node.isVisibleToUser())
				&& textMatches(cmd, "desc", node.getContentDescription(), equals)
				&& textMatches(cmd, "text", node.getText(), equals);
	}

	private static boolean textMatches(JSONObject cmd, String key, CharSequence actual, boolean equals) {
		if (!cmd.has(key)) {
			return true;
		}
		String wanted = cmd.optString(key);
		return equals ? TextUtils.equals(wanted, actual) : actual != null && actual.toString().contains(wanted);
	}

	public boolean clickCmdNode(String cmdNodeJson, boolean tryScroll) {
		AccessibilityNodeInfoCompat node = getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, tryScroll);
		boolean ret = node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
		recycleNodes(node);
		return ret;
	}

	public boolean clickCmdNode(String cmdNodeJson, boolean tryScroll, int index) {
		return clickCmdNode(cmdNodeJson, tryScroll);
	}

	public boolean doSetTextAction(AccessibilityNodeInfoCompat node, String text) {
		Bundle arguments = new Bundle();
		arguments.putCharSequence(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
		return node.performAction(AccessibilityNodeInfoCompat.ACTION_SET_TEXT, arguments);
	}

	public void recycleNodes(AccessibilityNodeInfoCompat... nodes) {
		for (AccessibilityNodeInfoCompat node : nodes) {
			if (node != null) {
				node.recycle();
			}
		}
	}

	/**
	 * The file is a JSON array of steps {"action", "params"}: "click" clicks the node that params
	 * selects, any other action goes to the plug-in's executeTask with the voice input.
	 */
	public void executeSOP(IPlugin plugin, MenuItem menuItem, File sopFile) {
		boolean ok;
		try {
			JSONArray steps = new JSONArray(new String(Files.readAllBytes(sopFile.toPath()), "UTF-8"));
			ok = true;
			for (int i = 0; ok && i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				String action = step.optString("action");
				String params = step.optString("params");
				if (TextUtils.equals("click", action)) {
					ok = clickCmdNode(params, true);
				} else {
					ExeResult result = plugin.executeTask(new AutomationTask(action, params), input);
					ok = result != null && result.isSuccess();
				}
			}
		} catch (Exception e) {
			ok = false;
		}
		String prompt = menuItem.getSuccessPrompt();
		if (!ok) {
			speakNowToEnd("打开出错");
		} else {
			speakNowToEnd(TextUtils.isEmpty(prompt) ? "已为您打开：" + menuItem.getName() : prompt);
		}
	}

	public void speakNowToEnd(String text) {
		said.add(text);
	}

	public void independentAddSpeak(String text) {
		said.add(text);
	}

	public void independentStop() {
		stops++;
	}
}
