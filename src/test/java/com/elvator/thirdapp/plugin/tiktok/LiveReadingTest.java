/*
 * Runs the same reading tests on both live plug-ins, chosen by the broadcast parameter. Comments
 * arrive as scroll events whose source is a RecyclerView of rows plus an item count. Gifts arrive
 * as content-change events from a ViewPager whose children are text pieces. windows swaps the
 * window list to leave the app. Each line read and each prompt goes to host.said, and each stop of
 * the plug-in's own speech adds one to host.stops.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.thirdapp.plugin.tiktok.HostExample.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.StubSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reading comments and gifts aloud, the same for a viewer's live room and a broadcaster's. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveReadingTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "broadcast={0}")
	public static List<Object[]> parameters() {
		// Two runs: false uses LivePlayingMenuImpl, true uses LiveBroadcastMenuImpl.
		return Arrays.asList(new Object[]{false}, new Object[]{true});
	}

	private final boolean broadcast;
	private final IPlugin plugin;
	private StubSupport host;

	public LiveReadingTest(boolean broadcast) {
		this.broadcast = broadcast;
		plugin = broadcast ? new LiveBroadcastMenuImpl() : new LivePlayingMenuImpl();
	}

	@Before
	public void setUp() {
		host = Robolectric.setupService(StubSupport.class);
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
				node("android.widget.Button", "礼物", null), node("android.widget.Button", "粉丝团", null)));
		assertTrue(plugin.isMatch(host));
	}

	private void select(String fun) {
		// valueOf needs the name in both enums, so only the three reading names are passed.
		plugin.onMenuSelected(host, broadcast ? LiveBroadcastFun.valueOf(fun).toMenuItem() : LivePlayingFun.valueOf(fun).toMenuItem());
	}

	private static AccessibilityNodeInfo text(String text) {
		return node("android.widget.TextView", null, text);
	}

	private void scroll(int itemCount, AccessibilityNodeInfo... items) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
		// The item count is the list's total count, separate from the rows given as children.
		event.setItemCount(itemCount);
		shadowOf(event).setSourceNode(node("androidx.recyclerview.widget.RecyclerView", null, null, items));
		plugin.onAccessibilityEvent(event);
	}

	private void gifts(String... texts) {
		AccessibilityNodeInfo pager = node("androidx.viewpager.widget.ViewPager", null, null);
		for (String text : texts) {
			// null inserts an avatar ImageView between the text pieces; commentTextAndGiftLines
			// expects it to be skipped.
			shadowOf(pager).addChild(text == null ? node("android.widget.ImageView", "头像", null) : text(text));
		}
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		event.setClassName("androidx.viewpager.widget.ViewPager");
		shadowOf(event).setSourceNode(pager);
		plugin.onAccessibilityEvent(event);
	}

	private void windows(String applicationPackage, String otherPackage) {
		List<AccessibilityWindowInfo> windows = new ArrayList<>();
		String[] packages = {applicationPackage, otherPackage};
		for (int i = 0; i < 2; i++) {
			AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
			// The first window is an application window with the given package; the second is an
			// input-method window.
			shadowOf(window).setType(i == 0 ? AccessibilityWindowInfo.TYPE_APPLICATION : AccessibilityWindowInfo.TYPE_INPUT_METHOD);
			AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null);
			root.setPackageName(packages[i]);
			shadowOf(window).setRoot(root);
			windows.add(window);
		}
		shadowOf(host).setWindows(windows);
		// This window-state event has no class name and goes to the plug-in only.
		plugin.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
	}

	@Test
	public void readsNewCommentsAndGiftsOnce() {
		select("CommendsReading");
		assertTrue(plugin.isRunning());
		gifts("小明", "送出玫瑰", "x", "2");
		scroll(2, text("主播好"), text("来了"));
		// The two comments are read here but the gift before them is not, since only comments are
		// being read.
		select("GiftsReading");
		// "晚上好" comes while only gifts are read, so it is not spoken here.
		scroll(3, text("晚上好"));
		gifts("小明", "送出玫瑰", "x", "2");
		select("AllReading");
		// Only "晚上好" is expected: the first two were read already, while "晚上好" was seen during
		// gift-only reading and is still new.
		scroll(4, text("主播好"), text("来了"), text("晚上好"));
		// With the count unchanged at 4, "新来的" is expected not to be read, and the repeated gift
		// line is expected to be skipped too.
		scroll(4, text("新来的"));
		gifts("小明", "送出玫瑰", "x", "2");
		assertTrue(plugin.isMatch(host));
		assertFalse(plugin.isRunning());
		assertEquals(1, host.stops);
		assertEquals(Arrays.asList("已为您打开：评论播报", "主播好; ", "来了; ", "已为您打开：礼物播报", "小明送出玫瑰x2",
				"已为您打开：评论礼物全部播报", "晚上好; "), host.said);
	}

	@Test
	public void remembersTheLastTwentyCommentsAndFiveGifts() {
		select("AllReading");
		host.said.clear();
		AccessibilityNodeInfo[] comments = new AccessibilityNodeInfo[22];
		for (int i = 0; i < 21; i++) {
			comments[i] = text("评论" + i);
		}
		// This notice row is expected never to be read: 22 rows give 21 lines.
		comments[21] = text("抖音严禁未成年人打赏");
		scroll(22, comments);
		assertEquals(21, host.said.size());
		// Rows 1 to 21 were all read, so nothing new is said.
		scroll(20, Arrays.copyOfRange(comments, 1, 22));
		scroll(1, comments[0], comments[21]);
		assertEquals(22, host.said.size());
		assertEquals("评论0; ", host.said.get(21));

		// Gives A to F as six gift lines, at indexes 22 to 27; G has no "送出" piece and yields no
		// line.
		gifts("A", "送出1", "B", "送出2", "C", "送出3", "D", "送出4", "E", "送出5", "F", "送出6", "G");
		// The five remembered gifts are B to F, so F is skipped and A, forgotten, is read again at
		// index 28.
		gifts("F", "送出6", "A", "送出1", "G");
		assertEquals(Arrays.asList("F送出6", "A送出1"), host.said.subList(27, host.said.size()));
		assertEquals(29, host.said.size());
	}

	@Test
	public void commentTextAndGiftLines() {
		select("AllReading");
		host.said.clear();
		AccessibilityNodeInfo both = text("文字");
		both.setContentDescription("描述");
		// Expected lines: the desc wins over the text ("描述; "), a row's own text "$5" gives "5; "
		// without its child, and a row with no text joins its children's text and desc ("小红; 说;
		// ").
		scroll(4, both, node("android.view.ViewGroup", null, "$5", text("子")),
				node("android.view.ViewGroup", null, null, text("小红"), node("android.view.ViewGroup", "说", null)));
		// Expected gifts: "小明送出玫瑰x2" with the avatar skipped, "小红送出墨镜" with the "x3" piece
		// dropped, and "小刚送出小心心x1".
		gifts("小明", null, "送出玫瑰", "x", "2", "小红", "送出墨镜", "x3", "小刚", "送出小心心", "x", "1");
		// A trailing "x" with no count is dropped, giving "小美送出火箭".
		gifts("小美", "送出火箭", "x");
		gifts("小丽", "送出跑车");
		assertEquals(Arrays.asList("描述; ", "5; ", "小红; 说; ", "小明送出玫瑰x2", "小红送出墨镜", "小刚送出小心心x1", "小美送出火箭",
				"小丽送出跑车"), host.said);
	}

	@Test
	public void gesturesAndLeavingTheAppEndReading() {
		// Gesture 3 returns false while nothing is being read.
		assertFalse(plugin.onGesture(3));
		select("AllReading");
		assertTrue(plugin.onGesture(4));
		assertTrue(plugin.isRunning());
		// Gesture 4 is taken and reading continues; gesture 1 is not taken; gesture 3 is taken and
		// ends reading, with two stops counted by then.
		assertFalse(plugin.onGesture(1));
		assertTrue(plugin.onGesture(3));
		assertFalse(plugin.isRunning());
		assertEquals(2, host.stops);

		select("GiftsReading");
		// The app is in the application window and a keyboard in the input-method window, so
		// reading goes on.
		windows(HostExample.APP, "com.example.keyboard");
		assertTrue(plugin.isRunning());
		// The app now appears only as the input-method window, and this is expected to end reading
		// with a third stop.
		windows("com.example.other", HostExample.APP);
		assertFalse(plugin.isRunning());
		assertEquals(3, host.stops);
	}
}
