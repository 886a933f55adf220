/*
 * Tests the video-page plug-in on trees built by videoPage. Each tree has a follow button and an
 * author avatar in one frame, the like heart, a comment icon and a comment bar holding the given
 * nodes. The tests cover when the menu matches, which items are visible for the heart's state and
 * for the follow button, how a selected item runs its SOP file, and which executeTask actions
 * succeed.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.thirdapp.plugin.tiktok.HostExample.node;
import static com.elvator.thirdapp.plugin.tiktok.HostExample.writeSop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;

import com.elvator.thirdapp.plugin.StubSupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuImplTest {
	/**
	 * Selector for the first EditText, passed as step params.
	 */
	private static final String EDIT = "{\"className\":\"android.widget.EditText\"}";
	private StubSupport host;
	private final MainMenuImpl main = new MainMenuImpl();
	/**
	 * Rebuilt in setUp so clicked sees only the current test's actions.
	 */
	private AccessibilityNodeInfo avatar, heart, edit, emoji, send;

	@Before
	public void setUp() {
		host = Robolectric.setupService(StubSupport.class);
		avatar = node("android.widget.ImageView", "作者头像", null);
		heart = node("android.widget.ImageView", "未选中，喜欢", null);
		edit = node("android.widget.EditText", null, null);
		emoji = node("android.widget.ImageView", "表情", null);
		send = node("android.widget.ImageView", "发送", null);
	}

	private void videoPage(AccessibilityNodeInfo... commentBar) {
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
				node("android.widget.FrameLayout", null, null, node("android.widget.Button", "关注", null), avatar),
				heart, node("android.widget.ImageView", "评论", null),
				node("android.widget.FrameLayout", null, null, commentBar)));
		assertTrue(main.isMatch(host));
	}

	private static boolean clicked(AccessibilityNodeInfo node) {
		return shadowOf(node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
	}

	private boolean visible(MainFun fun) {
		return main.isVisible(fun.toMenuItem());
	}

	@Test
	public void menuIsOfferedOnTheAppsScreens() {
		// No active root is set yet, so nothing is expected to match.
		assertFalse(main.isMatch(host));
		AccessibilityNodeInfo other = node("android.widget.FrameLayout", null, null, node("android.widget.Button", "关注", null));
		// Same tree shape but another package, which is expected not to match.
		other.setPackageName("com.example.other");
		shadowOf(host).setRootInActiveWindow(other);
		assertFalse(main.isMatch(host));

		videoPage();
		List<MenuItem> items = main.getMenuItems();
		assertEquals(MainFun.values().length, items.size());
		// Index 6 holds Like, so items are expected in MainFun order, with the ordinal as id and
		// the prompt "已点赞".
		MenuItem like = items.get(6);
		assertEquals(MainFun.Like.ordinal(), like.getId());
		assertEquals("喜欢点赞", like.getName());
		assertEquals("已点赞", like.getSuccessPrompt());
		assertTrue(visible(MainFun.Follow));
		assertTrue(visible(MainFun.Like));
		// A heart desc starting "未选中" shows Like and hides UnLike.
		assertFalse(visible(MainFun.UnLike));
		assertTrue(visible(MainFun.Search));

		// A root with only the heart still matches; Follow is hidden without the follow button and
		// LiveEnter is shown.
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null, heart));
		assertTrue(main.isMatch(host));
		assertFalse(visible(MainFun.Follow));
		assertTrue(visible(MainFun.LiveEnter));
	}

	@Test
	public void likeAndUnLikeFollowTheHeart() {
		// "已选中" reverses which of Like and UnLike is visible.
		heart.setContentDescription("已选中，喜欢");
		videoPage();
		assertFalse(visible(MainFun.Like));
		assertTrue(visible(MainFun.UnLike));

		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null, heart));
		// Called only for its effect: visibility is expected to follow the new root after it, and
		// on this page both items are hidden.
		main.isMatch(host);
		assertFalse(visible(MainFun.Like));
		assertFalse(visible(MainFun.UnLike));
	}

	@Test
	public void selectedItemRunsItsSopFile() throws Exception {
		videoPage();
		// The file is named 查看评论, the name CommendView's item is expected to look up, and its
		// prompt is "已为您打开评论".
		writeSop(host, "查看评论", "[{\"action\":\"click\",\"params\":{\"desc\":\"评论\",\"matcheWithEquals\":true}}]");
		main.onMenuSelected(host, MainFun.CommendView.toMenuItem());
		writeSop(host, "ab", "[]");
		// The file is "ab" while the item is "a/b"; the expected success prompt shows the plug-in
		// is expected to find the file without the slash.
		main.onMenuSelected(host, new MenuItem(0, "a/b"));
		assertEquals(Arrays.asList("已为您打开评论", "已为您打开：a/b"), host.said);
	}

	@Test
	public void executeTaskDoesItsOwnSteps() throws Exception {
		videoPage(edit, emoji, send);
		host.input = "好看";
		assertTrue(main.executeTask(new AutomationTask("setComment", EDIT), host.input).isSuccess());
		// On this plug-in the set-text is the EditText's first recorded action.
		assertEquals("好看", shadowOf(edit).getPerformedActionsWithArgs().get(0).second
				.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
		assertTrue(main.executeTask(new AutomationTask("CommendPost", EDIT), "好看").isSuccess());
		assertTrue(clicked(send));
		// Null params and null input are enough for AuthorPageEnter, which is expected to click
		// the avatar.
		assertTrue(main.executeTask(new AutomationTask("AuthorPageEnter", null), null).isSuccess());
		assertTrue(clicked(avatar));
		assertTrue(main.executeTask(new AutomationTask("pluginCustom", null), null).isSuccess());
		// SaySomething is not a step this plug-in is expected to handle.
		assertFalse(main.executeTask(new AutomationTask("SaySomething", EDIT), "好看").isSuccess());
		// No ListView is on the page, so the step is expected to fail.
		assertFalse(main.executeTask(new AutomationTask("setComment", "{\"className\":\"android.widget.ListView\"}"), "好看").isSuccess());
	}

	@Test
	public void commendPostClicksTheLastVisibleImageViewAfterChildZero() throws Exception {
		AccessibilityNodeInfo first = node("android.widget.ImageView", "头像", null);
		send.setVisibleToUser(false);
		videoPage(first, edit, emoji, send, node("android.widget.TextView", null, "0/100"));
		shadowOf(emoji).setOnPerformActionListener((action, arguments) -> false);
		// send is hidden and emoji refuses the click, so emoji is tried and send is not; the step
		// is expected to fail.
		assertFalse(main.executeTask(new AutomationTask("CommendPost", EDIT), "好看").isSuccess());
		assertTrue(clicked(emoji));
		assertFalse(clicked(send));

		videoPage(first, edit);
		// With only child 0 and the EditText, there is no candidate, and the step is still
		// expected to succeed without clicking child 0.
		assertTrue(main.executeTask(new AutomationTask("CommendPost", EDIT), "好看").isSuccess());
		assertFalse(clicked(first));
	}

	@Test
	public void authorPageEnterNeedsANodeAfterFollow() throws Exception {
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null,
				avatar, node("android.widget.Button", "关注", null)));
		main.isMatch(host);
		assertFalse(main.executeTask(new AutomationTask("AuthorPageEnter", null), null).isSuccess());
		assertFalse(clicked(avatar));
	}
}
