/*
 * Drives the three TikTok plug-ins by hand under Robolectric and prints the results. node builds
 * accessibility trees stamped with the app's package, and writeSop puts SOP step files under the
 * host's files directory. run sets each screen as the service's active-window root, then prints
 * which plug-ins match and which of their items are visible. It then selects items and prints what
 * StubSupport recorded in said, clearing that list after each print so the next one shows only the
 * newest speech. The plug-in tests import node, writeSop and APP from here.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.StubSupport;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part on screens that it builds, and prints what the host said.
 * Run it with {@code mvn -B test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * Package set on every node that node builds; TiktokUtil.isInApp compares the active root's
	 * package with this same value, so these trees count as being inside the app.
	 */
	static final String APP = "com.ss.android.ugc.aweme";

	/** A visible node of the app with the given children. */
	static AccessibilityNodeInfo node(String className, String desc, String text, AccessibilityNodeInfo... children) {
		AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
		node.setClassName(className);
		node.setContentDescription(desc);
		node.setText(text);
		node.setPackageName(APP);
		// Set because StubSupport.matches compares a selector's visibleToUser against it. Tests
		// that need a hidden node call setVisibleToUser(false) on the returned node afterwards.
		node.setVisibleToUser(true);
		for (AccessibilityNodeInfo child : children) {
			// Children are attached through the Robolectric shadow, so getChild on the parent
			// returns them in argument order and StubSupport's depth-first search reaches them in
			// that order.
			shadowOf(node).addChild(child);
		}
		return node;
	}

	/** Writes an SOP file where the plug-ins look for it. */
	static void writeSop(StubSupport host, String name, String steps) throws Exception {
		// The layout is files dir / plugin / package / name + ".json". For example, name "查看评论"
		// gives plugin/com.ss.android.ugc.aweme/查看评论.json.
		File sop = new File(host.getFilesDir(), "plugin/" + APP + "/" + name + ".json");
		// The plugin/package folders do not exist in a fresh Robolectric files directory, so they
		// are created before the stream opens.
		sop.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(sop);
		// StubSupport.executeSOP decodes the file as UTF-8, so the Chinese selector text must be
		// written in the same encoding.
		out.write(steps.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void run() throws Exception {
		// The one service object is both the AccessibilityService whose root the shadow sets and
		// the ISupport handed to every plug-in.
		StubSupport host = Robolectric.setupService(StubSupport.class);
		IPlugin[] plugins = {new MainMenuImpl(), new LivePlayingMenuImpl(), new LiveBroadcastMenuImpl()};

		System.out.println("== A video page");
		// No window-state event is sent for this screen, so the host's last screen name is still
		// null while the plug-ins are matched against this tree.
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
				node("android.widget.FrameLayout", null, null,
						node("android.widget.Button", "关注", null),
						node("android.widget.ImageView", "作者头像", null)),
				node("android.widget.ImageView", "未选中，喜欢", null),
				node("android.widget.ImageView", "评论", null),
				node("android.widget.FrameLayout", null, null,
						node("android.widget.EditText", null, "留下你的精彩评论吧"),
						node("android.widget.ImageView", "表情", null),
						node("android.widget.ImageView", "发送", null))));
		printMenus(host, plugins);

		MainMenuImpl main = (MainMenuImpl) plugins[0];
		MenuItem commendPost = MainFun.CommendPost.toMenuItem();
		// The first step clicks the ImageView whose desc is exactly "评论". The second step is not
		// "click", so executeSOP passes it to MainMenuImpl.executeTask together with host.input.
		writeSop(host, commendPost.getName(), "[{\"action\":\"click\",\"params\":{\"className\":\"android.widget.ImageView\",\"desc\":\"评论\",\"matcheWithEquals\":true}},"
				+ "{\"action\":\"CommendPost\",\"params\":{\"className\":\"android.widget.EditText\"}}]");
		// Must be set before selecting, because executeSOP reads input for every step that is not
		// a click.
		host.input = "拍得真好";
		main.onMenuSelected(host, commendPost);
		System.out.println("selected " + commendPost.getName() + " with input " + host.input + "; host said " + host.said);
		// Cleared so the next print shows only what the live-room steps say.
		host.said.clear();

		System.out.println("== A live room");
		// The first row is a ViewGroup of two TextViews; the second is a single TextView that
		// carries only a desc.
		AccessibilityNodeInfo comments = node("androidx.recyclerview.widget.RecyclerView", null, null,
				node("android.view.ViewGroup", null, null,
						node("android.widget.TextView", null, "小明"),
						node("android.widget.TextView", null, "主播好")),
				node("android.widget.TextView", "小红：来了", null));
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
				node("android.widget.FrameLayout", null, null,
						node("android.widget.Button", "礼物", null),
						node("android.widget.Button", "更多", null),
						node("android.widget.FrameLayout", null, null)),
				comments));
		AccessibilityEvent screen = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		screen.setClassName("com.ss.android.ugc.aweme.live.LivePlayActivity");
		// The event goes to the host only, which records the class name as its last screen name
		// for the plug-ins to read.
		host.onAccessibilityEvent(screen);
		printMenus(host, plugins);

		LivePlayingMenuImpl live = (LivePlayingMenuImpl) plugins[1];
		// Starts comment reading. LiveReadingTest expects "已为您打开：评论播报" to be said first.
		live.onMenuSelected(host, LivePlayingFun.CommendsReading.toMenuItem());
		System.out.println("selected " + LivePlayingFun.CommendsReading.getDesc() + "; host said " + host.said);
		host.said.clear();

		AccessibilityEvent scroll = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
		scroll.setItemCount(2);
		shadowOf(scroll).setSourceNode(comments);
		// The scroll event goes to the plug-in directly. Its item count of 2 and its source, the
		// comment list, are what the reading tests also feed it.
		live.onAccessibilityEvent(scroll);
		System.out.println("comment list scrolled; host said " + host.said);
	}

	private static void printMenus(StubSupport host, IPlugin[] plugins) {
		for (IPlugin plugin : plugins) {
			// isMatch runs before isVisible because, in MainMenuImplTest, visibility follows the
			// screen seen at the latest isMatch call.
			if (!plugin.isMatch(host)) {
				System.out.println(plugin.getClass().getSimpleName() + ": no match");
				continue;
			}
			StringBuilder items = new StringBuilder();
			for (MenuItem item : plugin.getMenuItems()) {
				if (plugin.isVisible(item)) {
					// A separator is added only when something is already in the builder, so one
					// visible item prints with no comma.
					items.append(items.length() == 0 ? "" : ", ").append(item.getName());
				}
			}
			System.out.println(plugin.getClass().getSimpleName() + " (" + plugin.getName() + "): " + items);
		}
	}
}
