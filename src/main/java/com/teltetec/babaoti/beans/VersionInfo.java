/*
 * Plain holder filled through its setters as the update description is read; of its fields,
 * versionName, forceUpdate and url can also be read back through getters.
 */
package com.teltetec.babaoti.beans;

/**
 * The newest app version as described by kstApp/update.xml.
 */
public class VersionInfo {

	/**
	 * An int, so it can be compared numerically with another version code, unlike the display
	 * string versionName.
	 */
	private int versionCode;
	private String versionName;
	private boolean forceUpdate;
	private String url;//APK 路径，相对 BASE_URL
	private String publishTime;
	private String publishText;

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public boolean isForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}
	public void setPublishText(String publishText) {
		this.publishText = publishText;
	}
}
