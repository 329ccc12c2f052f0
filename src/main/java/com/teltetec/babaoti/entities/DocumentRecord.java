package com.teltetec.babaoti.entities;

/**
 * Local record of a downloaded document: which user downloaded which remote file (and version)
 * to which encrypted local file. One table row per download; id is the primary key.
 */
public class DocumentRecord {

	private int id;
	private String uid;
	private String local_url;
	private String remote_url;
	private int version;

	public String getLocal_url() {
		return local_url;
	}
	public void setLocal_url(String local_url) {
		this.local_url = local_url;
	}
	public String getRemote_url() {
		return remote_url;
	}
	public void setRemote_url(String remote_url) {
		this.remote_url = remote_url;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setVersion(int version) {
		this.version = version;
	}
}
