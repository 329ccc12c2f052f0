package com.teltetec.babaoti.entities;

/**
 * Local record of a cached image: the remote url and the file it was saved to. id is the
 * primary key.
 */
public class ImageCache {

	private int id;
	private String remote_url;
	private String local_url;

	public String getLocal_url() {
		return local_url;
	}
	public void setLocal_url(String local_url) {
		this.local_url = local_url;
	}
	public void setRemote_url(String remote_url) {
		this.remote_url = remote_url;
	}
}
