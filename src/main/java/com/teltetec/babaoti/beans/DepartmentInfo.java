/*
 * Holds one organisation record as a mutable bean with a no-argument constructor and a getter and
 * setter per field, so callers fill it field by field and read it back; there is no validation,
 * copying or cross-field logic. Most values, including the id and both timestamps, are kept as raw
 * Strings, while user_points is an int and the selection flag a boolean.
 */
package com.teltetec.babaoti.beans;

public class DepartmentInfo {

	private String id;//主键 ID
	private String depart_name;//机构名字
	private String depart_phone;//预留号码
	private String depart_logo_path;//标志路径
	private String depart_logo_mini_path;//标志缩略路径
	private String depart_address;//机构地址
	/**
	 * Stored as whatever text it was given; nothing here parses or checks the format, and up_time
	 * below is handled the same way.
	 */
	private String insert_time;//预留字段 录入时间
	private String up_time;
	private String up_id;
	private String depart_info;
	private String depart_user;//子账号
	private String depart_code;//机构编码

	/**
	 * Primitive, so an object whose setter is never called reports 0 rather than null.
	 */
	private int user_points; //成员数量

	private String focus_status;//关注状态
	
	/**
	 * Starts false. Under JavaBean naming the pair isSelected/setSelected exposes a property named
	 * selected, not isSelected, which matters to any tool that maps beans by accessor names.
	 */
	private boolean isSelected;
	
	
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public String getFocus_status() {
		return focus_status;
	}
	public void setFocus_status(String focus_status) {
		this.focus_status = focus_status;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUp_id() {
		return up_id;
	}
	public void setUp_id(String up_id) {
		this.up_id = up_id;
	}
	public String getDepart_phone() {
		return depart_phone;
	}
	public void setDepart_phone(String depart_phone) {
		this.depart_phone = depart_phone;
	}
	
	public String getDepart_user() {
		return depart_user;
	}
	public void setDepart_user(String depart_user) {
		this.depart_user = depart_user;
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
	public String getDepart_logo_path() {
		return depart_logo_path;
	}
	public void setDepart_logo_path(String depart_logo_path) {
		this.depart_logo_path = depart_logo_path;
	}
	public String getDepart_info() {
		return depart_info;
	}
	public void setDepart_info(String depart_info) {
		this.depart_info = depart_info;
	}
	public String getDepart_logo_mini_path() {
		return depart_logo_mini_path;
	}
	public void setDepart_logo_mini_path(String depart_logo_mini_path) {
		this.depart_logo_mini_path = depart_logo_mini_path;
	}
	public String getDepart_name() {
		return depart_name;
	}
	public void setDepart_name(String depart_name) {
		this.depart_name = depart_name;
	}
	public String getDepart_address() {
		return depart_address;
	}
	public void setDepart_address(String depart_address) {
		this.depart_address = depart_address;
	}
	public String getDepart_code() {
		return depart_code;
	}
	public void setDepart_code(String depart_code) {
		this.depart_code = depart_code;
	}
	public int getUser_points() {
		return user_points;
	}
	public void setUser_points(int user_points) {
		this.user_points = user_points;
	}
	 
	
	
	
	
	
	
}
