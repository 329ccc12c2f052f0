package com.teltetec.babaoti.beans;

import java.util.List;

/**
 * One answer to a Q&A question (getQaConList). urlList is filled locally from the images found
 * in content.
 */
public class AnswerItem {

	private int id;//主键 ID
	private int user_id;//回答者 ID
	private String user_name;
	private String head_photo;
	private String content;
	private String insert_time;
	private int applaud;//点赞数
	private String applaud_status;//"1": 已点赞
	private int is_ans;//1: 被采纳
	private List<String> urlList;

	public int getId() {
		return id;
	}
	public int getUser_id() {
		return user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public String getHead_photo() {
		return head_photo;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getInsert_time() {
		return insert_time;
	}
	public int getApplaud() {
		return applaud;
	}
	public String getApplaud_status() {
		return applaud_status;
	}
	public int getIs_ans() {
		return is_ans;
	}
	public List<String> getUrlList() {
		return urlList;
	}
	public void setUrlList(List<String> urlList) {
		this.urlList = urlList;
	}
}
