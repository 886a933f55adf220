/*
 * Checks when the broadcaster plug-in offers its menu. A root holding only a "礼物" button is
 * expected not to match, while one holding a "粉丝团" button is. After a match, every
 * LiveBroadcastFun item is listed under its own desc, found by mapping the id back through
 * values()[id], and each item is visible.
 */
package com.elvator.thirdapp.plugin.tiktok;

import static com.elvator.thirdapp.plugin.tiktok.HostExample.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvator.thirdapp.plugin.StubSupport;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastMenuImplTest {
	@Test
	public void broadcasterMenuIsOffered() {
		StubSupport host = Robolectric.setupService(StubSupport.class);
		LiveBroadcastMenuImpl broadcast = new LiveBroadcastMenuImpl();
		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null, node("android.widget.Button", "礼物", null)));
		// No window-state event is sent, so the host's last screen name stays null and the result
		// rests on the node tree alone.
		assertFalse(broadcast.isMatch(host));

		shadowOf(host).setRootInActiveWindow(node("android.widget.FrameLayout", null, null, node("android.widget.Button", "粉丝团", null)));
		assertTrue(broadcast.isMatch(host));
		List<MenuItem> items = broadcast.getMenuItems();
		assertEquals(LiveBroadcastFun.values().length, items.size());
		for (MenuItem item : items) {
			assertEquals(LiveBroadcastFun.values()[item.getId()].getDesc(), item.getName());
			assertTrue(broadcast.isVisible(item));
		}
	}
}
