/*
 * Gives blind or low-vision users a live-room shortcut menu for one app package, including spoken
 * reading of comments and gifts. isMatch stores the ISupport and checks for a visible gift button,
 * and the menu layer then uses getMenuItems, isVisible and onMenuSelected. onMenuSelected either
 * sets the reading flags, clicks a node, or hands a JSON script file to executeSOP, which calls
 * back into executeTask. Once a reading flag is set, onAccessibilityEvent reads new comments and
 * gift banners from scroll and content-change events. It speaks each new one after checking it
 * against small recent-item queues, and it stops reading when no application window of that
 * package remains.
 */
package com.elvator.thirdapp.plugin.tiktok;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.elvator.thirdapp.plugin.IPlugin;
import com.elvator.thirdapp.plugin.ISupport;
import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 直播播放页面快捷菜单
 */
@SuppressLint("NewApi")
public class LivePlayingMenuImpl implements IPlugin {
    /**
     * Set only in isMatch; stop, onGesture, getCustomNode and executeTask read this field, so
     * isMatch must run before them or they hit a null reference.
     */
    private ISupport iSupport;

    /**
     * Together with isGiftReportEnable this forms the running state that isRunning reports;
     * onMenuSelected, onGesture and stop are the only writers.
     */
    private boolean isMsgReportEnable = false;

    /**
     * 子项数目
     */
    private int itemCount = 0;

    /**
     * Holds the 20 most recently spoken comment strings, oldest first; msgEnqueue uses it to drop
     * repeats when the list re-scrolls.
     */
    private final LinkedList<String> msgSet = new LinkedList<>();

    private boolean isGiftReportEnable = false;

    /**
     * Holds the 5 most recently spoken gift lines, oldest first, so a banner that fires several
     * content-change events is announced once.
     */
    private final LinkedList<String> giftSet = new LinkedList<>();

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getName() {
        return "直播快捷菜单";
    }

    @Override
    public boolean isMatch(ISupport iSupport) {
        // Any reading from an earlier match is stopped before the check, so a new match never
        // keeps speaking from the previous page. The page counts as a live room only when a
        // visible Button whose description equals 礼物 exists; the node is only probed and then
        // recycled.
        this.iSupport = iSupport;
        stop();
        if (TiktokUtil.isInApp(iSupport)) {
            String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"礼物\",\"index\":-1,\"matcheWithEquals\":true,\"msTimeout\":0,\"needTryScroll\":false,\"visibleToUser\":true}";
            AccessibilityNodeInfoCompat giftNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
            if (giftNode != null) {
                iSupport.recycleNodes(giftNode);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPackageName() {
        return "com.ss.android.ugc.aweme";
    }

    @Override
    public int getVesionCode() {
        return 1;
    }

    @Override
    public String getMenuOrderKey() {
        return "tiktop.liveplay.menu.v1";
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // Builds one item per enum constant in declaration order; isVisible and onMenuSelected
        // then map an item id back through values(), so ids depend on that order.
        List<MenuItem> menuItems = new ArrayList<>();
        LivePlayingFun[] livePlayingFuns = LivePlayingFun.values();
        for (int i = 0; i < livePlayingFuns.length; i++) {
            LivePlayingFun livePlayingFun = livePlayingFuns[i];
            menuItems.add(livePlayingFun.toMenuItem());
        }
        return menuItems;
    }

    @Override
    public boolean isVisible(MenuItem menuItem) {
        // The id is used as an index into LivePlayingFun.values(), so an id outside
        // 0..values().length-1 throws ArrayIndexOutOfBoundsException.
        int id = menuItem.getId();
        LivePlayingFun livePlayingFun = LivePlayingFun.values()[id];
        return isLivePlayingFunValid(livePlayingFun);
    }

    @Override
    public void onMenuSelected(ISupport iSupport, MenuItem menuItem) {
        // Works out a success flag per action and then speaks one result prompt; the three
        // script-driven actions return early and speak nothing here.
        int funId = menuItem.getId();
        LivePlayingFun livePlayingFun = LivePlayingFun.values()[funId];
        boolean success = false;
        switch (livePlayingFun) {
            // The three reading modes only set flags and never touch the screen, so they always
            // count as a success; actual reading happens later in onAccessibilityEvent.
            case CommendsReading:
                success = true;
                isGiftReportEnable = false;
                isMsgReportEnable = true;
                break;
            case GiftsReading:
                success = true;
                isGiftReportEnable = true;
                isMsgReportEnable = false;
                break;
            case AllReading:
                success = true;
                isGiftReportEnable = true;
                isMsgReportEnable = true;
                break;
            case SaySomething: {
                Context context = iSupport.getContext();
                File file = new File(context.getFilesDir(), "plugin/com.ss.android.ugc.aweme/LiveSaySomething.json");
                // The script file under the app's files directory drives the steps, and its
                // actions come back through executeTask, for example SaySomething.
                iSupport.executeSOP(this, menuItem, file);
                return;
            }
            case MoreEnter: {
                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"更多\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true);
                break;
            }
            case ShoppingEnter: {
                // Uses the field iSupport, not the parameter, because getCustomNode reads the
                // field; the found node is clicked and then recycled.
                AccessibilityNodeInfoCompat ttNode = getCustomNode();
                if (ttNode != null) {
                    success = ttNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    iSupport.recycleNodes(ttNode);
                }
                break;
            }
            case RedHeartGiving: {
                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"小心心\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true);
                break;
            }
            case GiftsGiving: {
                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"礼物\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true);
                break;
            }
            case Follow: {
                String[] cmdNodeJson = new String[]{"{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"index\":-1,\"viewId\":\"com.ss.android.ugc.aweme:id/cb7\",\"visibleToUser\":true}",
                        "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":3,\"matcheWithEquals\":true,\"text\":\"关注\",\"visibleToUser\":true}"};
                // Two command nodes are passed together to find a single target; the same pair is
                // used in isLivePlayingFunValid, so the item is only shown when this lookup would
                // succeed.
                AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNodes(cmdNodeJson);
                if (targetNode != null) {
                    success = targetNode.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
                }
                // Called even when the lookup returned null.
                iSupport.recycleNodes(targetNode);
                break;
            }
            case JoinFanGroup: {
                String cmdNodeJson = "{\"childCount\":-1,\"className\":\"android.widget.Button\",\"desc\":\"加入粉丝团\",\"index\":0,\"matcheWithEquals\":false,\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true);
                break;
            }
            case AuthorPageEnter: {
                Context context = iSupport.getContext();
                File file = new File(context.getFilesDir(), "plugin/com.ss.android.ugc.aweme/Live主播主页.json");
                iSupport.executeSOP(this, menuItem, file);
                return;
            }
            case MoreLivesEnter: {
                String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":0,\"matcheWithEquals\":true,\"text\":\"更多直播\",\"visibleToUser\":true}";
                success = iSupport.clickCmdNode(cmdNodeJson, true, -1);
                break;
            }
            case BackHome: {
                Context context = iSupport.getContext();
                File file = new File(context.getFilesDir(), "plugin/com.ss.android.ugc.aweme/Home.json");
                iSupport.executeSOP(this, menuItem, file);
                return;
            }
            default: {
                break;
            }
        }

        // With success and a non-empty success prompt, that prompt is spoken. Otherwise success
        // speaks 已为您打开： plus the description, and failure speaks 打开出错; for example a failed
        // GiftsGiving click speaks 打开出错.
        if (success && !TextUtils.isEmpty(livePlayingFun.getSuccessPrompt())) {
            iSupport.speakNowToEnd(livePlayingFun.getSuccessPrompt());
        } else {
            iSupport.speakNowToEnd(success ? "已为您打开：" + livePlayingFun.getDesc() : "打开出错");
        }
    }

    @Override
    public boolean isRunning() {
        // Reading counts as running if either comment or gift reading is on.
        return isMsgReportEnable || isGiftReportEnable;
    }

    @Override
    public boolean onGesture(int gestureID) {
        boolean result = false;
        // Only gestures 3 and 4 are consumed, and only while reading. Gesture 3 also clears both
        // flags, so reading ends. Gesture 4 calls independentStop but leaves the flags set, so
        // later events keep being read.
        if (isRunning() && (gestureID == 4 || gestureID == 3)) {
            if (gestureID == 3) {
                isMsgReportEnable = false;
                isGiftReportEnable = false;
            }
            TiktokUtil.independentStop(iSupport);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // Every event is ignored while neither flag is set, so no tree walking is done outside
            // reading mode.
            if (!isRunning()) {
                return;
            }
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
                // A new scroll is processed only when the item count changed. Going from 10 to 11
                // items reads the list again, while repeated scroll events at 10 items are
                // skipped.
                if (isMsgReportEnable && itemCount != event.getItemCount()) {
                    itemCount = event.getItemCount();
                    // A null source makes getChildCount throw; the outer catch prints that and the
                    // event is dropped.
                    AccessibilityNodeInfo nodeInfo = event.getSource();
                    for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                        AccessibilityNodeInfo child = nodeInfo.getChild(i);
                        if (child == null) {
                            continue;
                        }
                        try {
                            StringBuilder sb = new StringBuilder();
                            getNodeText(child, sb);
                            if (msgEnqueue(sb.toString())) {
                                // Each direct child of the scrolled list becomes one message; it
                                // is spoken only if it is not among the last 20, and '$'
                                // characters are removed before speaking.
                                TiktokUtil.independentAddSpeak(iSupport, sb.toString().replace("$", ""));
                            }
                        } finally {
                            child.recycle();
                        }
                    }
                    nodeInfo.recycle();
                    return;
                }
            } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                // Gift banners are read only from ViewPager content changes, whose TextView
                // children are scanned in order.
                if (isGiftReportEnable
                        && TextUtils.equals("androidx.viewpager.widget.ViewPager", event.getClassName())) {
                    AccessibilityNodeInfo nodeInfo = event.getSource();
                    CharSequence fansName = null;
                    for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                        AccessibilityNodeInfo child = nodeInfo.getChild(i);
                        if (child == null) {
                            continue;
                        }
                        try {
                            if (TextUtils.equals("android.widget.TextView", child.getClassName())) {
                                CharSequence text = child.getText();
                                // A TextView that is empty or does not start with 送 is remembered
                                // as the sender name and pairs with the next 送 line.
                                if (TextUtils.isEmpty(text) || text.charAt(0) != '送') {
                                    fansName = text;
                                    continue;
                                }
                                StringBuilder sb = new StringBuilder();
                                sb.append(fansName != null ? fansName : "");
                                sb.append(text);
                                // The sibling after the 送 text is checked for exactly x; only then
                                // is the sibling after it taken as the count. For example A, 送玫瑰,
                                // x, 3 yields A送玫瑰x3, while without the x the line stays A送玫瑰.
                                AccessibilityNodeInfo xNodeInfo = i + 1 < nodeInfo.getChildCount() ? nodeInfo.getChild(i + 1) : null;
                                CharSequence xText = xNodeInfo != null ? xNodeInfo.getText() : null;
                                if (xNodeInfo != null) {
                                    xNodeInfo.recycle();
                                }
                                AccessibilityNodeInfo numNodeInfo = TextUtils.equals(xText, "x") && i + 2 < nodeInfo.getChildCount()
                                        ? nodeInfo.getChild(i + 2) : null;
                                if (numNodeInfo != null) {
                                    CharSequence numText = numNodeInfo.getText();
                                    numNodeInfo.recycle();
                                    sb.append(xText);
                                    sb.append(numText);
                                }
                                // The assembled line is spoken only if it is not among the last
                                // five gift lines.
                                if (giftEnqueue(sb.toString())) {
                                    TiktokUtil.independentAddSpeak(iSupport, sb.toString().replace("$", ""));
                                }
                            }
                        } finally {
                            child.recycle();
                        }
                    }
                    nodeInfo.recycle();
                }
                return;
            } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                // Reading stops on a window state change unless some application window's root
                // belongs to the target package. Windows whose root is null are skipped, so they
                // cannot keep reading alive.
                List<AccessibilityWindowInfo> windowInfos = iSupport.getAccessibilityService().getWindows();
                boolean toStop = true;
                for (AccessibilityWindowInfo accessibilityWindowInfo : windowInfos) {
                    if (accessibilityWindowInfo.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                        AccessibilityNodeInfo nodeInfo = accessibilityWindowInfo.getRoot();
                        if (nodeInfo == null) {
                            continue;
                        }
                        if (TextUtils.equals("com.ss.android.ugc.aweme", nodeInfo.getPackageName())) {
                            toStop = false;
                        }
                        nodeInfo.recycle();
                    }
                }

                // stop is a no-op when nothing is running, so this branch can fire often at little
                // cost.
                if (toStop) {
                    stop();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stop() {
        // independentStop is called only when a flag was actually set, which keeps repeated calls
        // from isMatch and window changes quiet.
        if (isMsgReportEnable || isGiftReportEnable) {
            isMsgReportEnable = false;
            isGiftReportEnable = false;
            TiktokUtil.independentStop(iSupport);
        }
    }

    @Override
    public ExeResult executeTask(AutomationTask automationTask, String keyword) throws Exception {
        ExeResult exeResult = new ExeResult();
        // Task params hold the command-node JSON for the edit field. If no node is found, the
        // ExeResult is returned without calling setSuccess.
        if (TextUtils.equals(automationTask.getAction(), "setComment")) {
            AccessibilityNodeInfoCompat editNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(automationTask.getParams(), false);
            if (editNode != null) {
                boolean textSeted = iSupport.doSetTextAction(editNode, keyword);
                iSupport.recycleNodes(editNode);
                exeResult.setSuccess(textSeted);
            }
        } else if (TextUtils.equals(automationTask.getAction(), "SaySomething")) {
            AccessibilityNodeInfoCompat editNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(automationTask.getParams(), false);
            if (editNode != null) {
                Bundle arguments = new Bundle();
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        keyword);
                // Focus is requested before ACTION_SET_TEXT, and the send button is clicked only
                // after the text was set. The task succeeds only when both the set and the click
                // return true.
                editNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                boolean textSeted = editNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                String sendJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"发送\",\"index\":-1,\"matcheWithEquals\":true}";
                if (textSeted && iSupport.clickCmdNode(sendJson, true)) {
                    textSeted = true;
                } else {
                    textSeted = false;
                }
                iSupport.recycleNodes(editNode);
                exeResult.setSuccess(textSeted);
            }
        }
        return exeResult;
    }

    private boolean isLivePlayingFunValid(LivePlayingFun livePlayingFun) {
        // Read once up front but used only for MoreLivesEnter, which is shown only while the last
        // screen is the live play activity.
        String lastScreenName = iSupport.getLastScreenName();
        boolean result;
        switch (livePlayingFun) {
            // The node-based cases probe the screen with the same lookups that onMenuSelected uses
            // and recycle the result at once; every other action is always visible.
            case ShoppingEnter: {
                AccessibilityNodeInfoCompat ttNode = getCustomNode();
                result = ttNode != null;
                iSupport.recycleNodes(ttNode);
                break;
            }
            case Follow: {
                String[] cmdNodeJson = new String[]{"{\"childCount\":0,\"className\":\"android.widget.ImageView\",\"index\":-1,\"viewId\":\"com.ss.android.ugc.aweme:id/cb7\",\"visibleToUser\":true}",
                        "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":3,\"matcheWithEquals\":true,\"text\":\"关注\",\"visibleToUser\":true}"};
                AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNodes(cmdNodeJson);
                result = targetNode != null;
                iSupport.recycleNodes(targetNode);
                break;
            }
            case JoinFanGroup: {
                String cmdNodeJson = "{\"childCount\":-1,\"className\":\"android.widget.Button\",\"desc\":\"加入粉丝团\",\"index\":0,\"matcheWithEquals\":false,\"visibleToUser\":true}";
                AccessibilityNodeInfoCompat targetNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
                result = targetNode != null;
                iSupport.recycleNodes(targetNode);
                break;
            }
            case MoreLivesEnter:
                result = TextUtils.equals("com.ss.android.ugc.aweme.live.LivePlayActivity", lastScreenName);
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    private AccessibilityNodeInfoCompat getCustomNode() {
        AccessibilityNodeInfoCompat targetNode = null;
        try {
            // The target is found next to the visible 更多 button under the same parent. If that
            // button is absent, getParent on null throws, and the catch below turns this into a
            // null result.
            String cmdNodeJson = "{\"childCount\":0,\"className\":\"android.widget.Button\",\"desc\":\"更多\",\"index\":-1,\"matcheWithEquals\":true,\"visibleToUser\":true}";
            AccessibilityNodeInfoCompat moreNode = iSupport.getAccessibilityNodeInfoCompatByCmdNode(cmdNodeJson, true);
            AccessibilityNodeInfoCompat pNode = moreNode.getParent();
            for (int i = 0; i < pNode.getChildCount(); i++) {
                AccessibilityNodeInfoCompat child = pNode.getChild(i);
                try {
                    // Skips siblings until the first visible Button described as 更多; the loop
                    // breaks after that one match whether or not a target was found.
                    if (child == null || !child.isVisibleToUser() || !TextUtils.equals(child.getClassName(), "android.widget.Button")
                            || !TextUtils.equals(child.getContentDescription(), "更多")) {
                        continue;
                    }
                    // The node right after the 更多 button decides the result. If it is a
                    // FrameLayout with one child, that child counts only if it is also a
                    // FrameLayout; if it is a leaf, a copy is made, because nextNode itself is
                    // recycled in the finally.
                    AccessibilityNodeInfoCompat nextNode = pNode.getChild(i + 1);
                    try {
                        if (TextUtils.equals(nextNode.getClassName(), "android.widget.FrameLayout") &&
                                nextNode.getChildCount() == 1) {
                            targetNode = nextNode.getChild(0);
                            if (!TextUtils.equals(targetNode.getClassName(), "android.widget.FrameLayout")) {
                                iSupport.recycleNodes(targetNode);
                                targetNode = null;
                            }
                        } else if (nextNode.getChildCount() == 0) {
                            targetNode = AccessibilityNodeInfoCompat.obtain(nextNode);
                        }
                    } finally {
                        iSupport.recycleNodes(nextNode);
                    }
                    break;
                } finally {
                    iSupport.recycleNodes(child);
                }
            }
            // Any exception is printed and a null result is returned, so callers only need to
            // check for null.
            iSupport.recycleNodes(moreNode, pNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetNode;
    }

    private void getNodeText(AccessibilityNodeInfo nodeInfo, StringBuilder sb) {
        // Collects readable text depth-first into sb. The description is preferred over the text,
        // and a node's children are visited only when it has neither. For example, a bare node
        // with children A and B appends A; B; to sb.
        if (nodeInfo == null || sb == null) {
            return;
        }
        CharSequence desc = nodeInfo.getContentDescription();
        CharSequence text = nodeInfo.getText();
        if (!TextUtils.isEmpty(desc)) {
            sb.append(desc).append("; ");
        } else if (!TextUtils.isEmpty(text)) {
            sb.append(text).append("; ");
        } else {
            for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                AccessibilityNodeInfo child = nodeInfo.getChild(i);
                getNodeText(child, sb);
                if (child != null) {
                    child.recycle();
                }
            }
        }
    }

    private boolean msgEnqueue(String msg) {
        boolean result = true;
        // A string is refused when it was seen among the last 20 or contains the fixed phrase
        // 抖音严禁; otherwise it is recorded, and the oldest entry is dropped once the list passes 20.
        if (msgSet.contains(msg) || msg.contains("抖音严禁")) {
            result = false;
        } else {
            msgSet.add(msg);
            if (msgSet.size() > 20) {
                msgSet.removeFirst();
            }
        }
        return result;
    }

    private boolean giftEnqueue(String gift) {
        boolean result = true;
        // Same scheme as msgEnqueue but with a window of five and no phrase filter; adding a sixth
        // distinct gift drops the first one.
        if (giftSet.contains(gift)) {
            result = false;
        } else {
            giftSet.add(gift);
            if (giftSet.size() > 5) {
                giftSet.removeFirst();
            }
        }
        return result;
    }
}
