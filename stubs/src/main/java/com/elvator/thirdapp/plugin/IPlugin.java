// Stand-in for the host app's plug-in API: the interface the host calls a plug-in through,
// written from the plug-in's own overrides.
package com.elvator.thirdapp.plugin;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.elvator.thirdapp.plugin.bean.AutomationTask;
import com.elvator.thirdapp.plugin.bean.ExeResult;
import com.elvator.thirdapp.plugin.bean.MenuItem;

import java.util.List;

public interface IPlugin {
	int getType();

	String getName();

	boolean isMatch(ISupport iSupport);

	String getPackageName();

	int getVesionCode();

	String getMenuOrderKey();

	List<MenuItem> getMenuItems();

	boolean isVisible(MenuItem menuItem);

	void onMenuSelected(ISupport iSupport, MenuItem menuItem);

	boolean isRunning();

	boolean onGesture(int gestureId);

	boolean onKeyEvent(KeyEvent keyEvent);

	void onAccessibilityEvent(AccessibilityEvent event);

	ExeResult executeTask(AutomationTask task, String inputModuleResult) throws Exception;
}
