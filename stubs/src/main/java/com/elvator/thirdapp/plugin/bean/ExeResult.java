// Stand-in for the host app's plug-in API: how a step that the plug-in ran went.
package com.elvator.thirdapp.plugin.bean;

public class ExeResult {
	private boolean success;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
