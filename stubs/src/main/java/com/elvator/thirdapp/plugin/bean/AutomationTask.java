// Stand-in for the host app's plug-in API: one step of an SOP file.
package com.elvator.thirdapp.plugin.bean;

public class AutomationTask {
	private final String action;
	private final String params;

	public AutomationTask(String action, String params) {
		this.action = action;
		this.params = params;
	}

	public String getAction() {
		return action;
	}

	public String getParams() {
		return params;
	}
}
