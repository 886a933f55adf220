/*
 * Tests the viewer live-room plug-in against rooms built from shared nodes. liveRoom sets the tree
 * and tells the host the screen's activity name. fullLiveRoom holds every entry node, while
 * bareLiveRoom lacks the shopping, follow, fan-group and more-lives nodes. The tests check which
 * items are visible, that each action item clicks its node and says its prompt, and that SOP items
 * run their files and their executeTask steps.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.thirdapp.plugin.tiktok.HostExample.node;
import static com.elvator.thirdapp.plugin.tiktok.HostExample.writeSop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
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
public class LivePlayingMenuImplTest {
	/**
	 * Selector for the first EditText, used as the params of executeTask steps.
	 */
	private static final String EDIT = "{\"className\":\"android.widget.EditText\"}";
	private StubSupport host;
	private final LivePlayingMenuImpl live = new LivePlayingMenuImpl();
	/**
	 * Rebuilt in setUp for each test, because the shadows record every action performed on a node
	 * and clicked reads that record.
	 */
	private AccessibilityNodeInfo gift, more, shop, redHeart, follow, fanGroup, moreLives, edit, send;

	@Before
	public void setUp() {
		host = Robolectric.setupService(StubSupport.class);
		gift = node("android.widget.Button", "礼物", null);
		more = node("android.widget.Button", "更多", null);
		shop = node("android.widget.FrameLayout", null, null);
		redHeart = node("android.widget.Button", "小心心", null);
		follow = node("android.widget.ImageView", null, null);
		// The follow node has no desc or text, only this view id, so the plug-in is expected to
		// find it by that id.
		follow.setViewIdResourceName("com.ss.android.ugc.aweme:id/cb7");
		fanGroup = node("android.widget.Button", "加入粉丝团，去看看", null);
		moreLives = node("android.widget.TextView", null, "更多直播");
		edit = node("android.widget.EditText", null, null);
		send = node("android.widget.Button", "发送", null);
	}

	private void liveRoom(String screenName, AccessibilityNodeInfo... nodes) {
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null, nodes));
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setClassName(screenName);
		// The event goes to the host, not the plug-in, so only the host's last screen name changes
		// before isMatch.
		host.onAccessibilityEvent(event);
	}

	private void fullLiveRoom() {
		// shop is a childless FrameLayout placed right after "更多", the spot where the bare room
		// puts a FrameLayout with two children.
		liveRoom("com.ss.android.ugc.aweme.live.LivePlayActivity",
				node("android.widget.FrameLayout", null, null, gift, more, shop, redHeart),
				follow, fanGroup, moreLives, edit, send);
		assertTrue(live.isMatch(host));
	}

	/** No shopping entry after "更多" (a FrameLayout with two children), no follow or fan group. */
	private void bareLiveRoom() {
		// A different activity name from the full room, which is also expected to match.
		liveRoom("com.ss.android.ugc.aweme.live.LiveAudienceActivity", gift, more, node("android.widget.FrameLayout", null, null,
				node("android.widget.FrameLayout", null, null), node("android.widget.FrameLayout", null, null)));
		assertTrue(live.isMatch(host));
	}

	private static boolean clicked(AccessibilityNodeInfo node) {
		return shadowOf(node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
	}

	private void select(LivePlayingFun fun) {
		live.onMenuSelected(host, fun.toMenuItem());
	}

	@Test
	public void liveRoomMenuIsOffered() {
		// The main activity with only a "关注" button is expected not to match.
		liveRoom("com.ss.android.ugc.aweme.main.MainActivity", node("android.widget.Button", "关注", null));
		assertFalse(live.isMatch(host));

		fullLiveRoom();
		List<MenuItem> items = live.getMenuItems();
		assertEquals(LivePlayingFun.values().length, items.size());
		for (MenuItem item : items) {
			assertEquals(LivePlayingFun.values()[item.getId()].getDesc(), item.getName());
			assertTrue(item.getName(), live.isVisible(item));
		}

		bareLiveRoom();
		for (LivePlayingFun fun : LivePlayingFun.values()) {
			// In the bare room only these four items are expected hidden; every other item stays
			// visible.
			boolean shown = fun != LivePlayingFun.ShoppingEnter && fun != LivePlayingFun.Follow
					&& fun != LivePlayingFun.JoinFanGroup && fun != LivePlayingFun.MoreLivesEnter;
			assertEquals(fun.name(), shown, live.isVisible(fun.toMenuItem()));
		}
	}

	@Test
	public void liveRoomActionsClickTheirNode() {
		fullLiveRoom();
		LivePlayingFun[] funs = {LivePlayingFun.MoreEnter, LivePlayingFun.ShoppingEnter, LivePlayingFun.RedHeartGiving,
				LivePlayingFun.GiftsGiving, LivePlayingFun.Follow, LivePlayingFun.JoinFanGroup, LivePlayingFun.MoreLivesEnter};
		// Index-aligned with funs: funs[i] is expected to click nodes[i].
		AccessibilityNodeInfo[] nodes = {more, shop, redHeart, gift, follow, fanGroup, moreLives};
		for (int i = 0; i < funs.length; i++) {
			select(funs[i]);
			assertTrue(funs[i].name(), clicked(nodes[i]));
		}
		// Items with a null prompt (更多, 购物车, 更多直播) are expected as "已为您打开：" plus their desc; the
		// others use their own prompt.
		assertEquals(Arrays.asList("已为您打开：更多", "已为您打开：购物车", "已为您送出小心心", "已为您打开礼物面板",
				"已关注", "已为您打开粉丝团", "已为您打开：更多直播"), host.said);

		host.said.clear();
		bareLiveRoom();
		select(LivePlayingFun.ShoppingEnter);
		select(LivePlayingFun.RedHeartGiving);
		select(LivePlayingFun.Follow);
		// Each target is missing from the bare room, so each selection is expected to give the
		// host's failure prompt "打开出错".
		assertEquals(Arrays.asList("打开出错", "打开出错", "打开出错"), host.said);
	}

	@Test
	public void liveRoomSopItemsAndSteps() throws Exception {
		fullLiveRoom();
		writeSop(host, "LiveSaySomething", "[{\"action\":\"SaySomething\",\"params\":" + EDIT + "}]");
		// The file names are not the items' descs, so these lines pin the names the plug-in looks
		// up for SaySomething, AuthorPageEnter and BackHome.
		writeSop(host, "Live主播主页", "[]");
		writeSop(host, "Home", "[]");
		// Read by executeSOP for the SaySomething step.
		host.input = "主播好";
		select(LivePlayingFun.SaySomething);
		select(LivePlayingFun.AuthorPageEnter);
		select(LivePlayingFun.BackHome);
		// AuthorPageEnter and BackHome have empty step lists, so they succeed and say their own
		// prompts.
		assertEquals(Arrays.asList("已为您发送", "已为您打开主播主页", "已为您返回首页"), host.said);
		// The set-text is the EditText's second recorded action, so exactly one action on it is
		// expected before the text is set.
		assertEquals("主播好", shadowOf(edit).getPerformedActionsWithArgs().get(1).second
				.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
		assertTrue(clicked(send));

		assertTrue(live.executeTask(new AutomationTask("setComment", EDIT), "主播好").isSuccess());
		// pluginCustom is expected to fail on this plug-in, while MainMenuImplTest expects it to
		// succeed on the video page.
		assertFalse(live.executeTask(new AutomationTask("pluginCustom", EDIT), "主播好").isSuccess());
		send.setVisibleToUser(false);
		shadowOf(send).setOnPerformActionListener((action, arguments) -> false);
		// With send hidden and refusing every action, the SaySomething step is expected to fail.
		assertFalse(live.executeTask(new AutomationTask("SaySomething", EDIT), "主播好").isSuccess());
	}
}
