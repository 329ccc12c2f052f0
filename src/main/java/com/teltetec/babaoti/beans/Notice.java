/*
 * Holds one announcement as a mutable bean with a getter and setter per field; the id and uploader
 * id are ints that default to 0, and the type, text, title and both timestamps are Strings kept
 * exactly as set.
 */
package com.teltetec.babaoti.beans;

public class Notice {

	private int id;//主键 ID
	/**
	 * A free String rather than a fixed set, so this class accepts any type value without
	 * checking.
	 */
	private String info_type;//公告类型
	private int up_id;//上传用户 ID
	private String info_txt;//公告内容
	private String info_title;
	private String insert_time;
	private String up_time;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getInfo_type() {
		return info_type;
	}
	public void setInfo_type(String info_type) {
		this.info_type = info_type;
	}
	public int getUp_id() {
		return up_id;
	}
	public void setUp_id(int up_id) {
		this.up_id = up_id;
	}
	public String getInfo_txt() {
		return info_txt;
	}
	public void setInfo_txt(String info_txt) {
		this.info_txt = info_txt;
	}
	public String getInsert_time() {
		return insert_time;
	}
	public void setInsert_time(String insert_time) {
		this.insert_time = insert_time;
	}
	public String getUp_time() {
		return up_time;
	}
	public void setUp_time(String up_time) {
		this.up_time = up_time;
	}
	public String getInfo_title() {
		return info_title;
	}
	public void setInfo_title(String info_title) {
		this.info_title = info_title;
	}
	

	
}
