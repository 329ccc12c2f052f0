/*
 * Holds one market product as a mutable bean: each field has a plain getter and setter, with no
 * checks and nothing derived, so ids, price and counts are ints and names, photo paths and
 * timestamps are Strings.
 */
package com.teltetec.babaoti.beans;

public class MarketItem {

	private int id;//主键 ID
	private String pro_name;//物品名称
	private String pro_memo;//产品说明
	/**
	 * Unlike DepartmentInfo's String up_id, this uploader id is an int, so an unset value reads as
	 * 0.
	 */
	private int up_id;//上传用户 ID
	private int points;
	private String pro_photo;
	private String pro_mini_photo;
	private String insert_time;
	private String up_time;
	/**
	 * Stock and sales counts are set independently; changing one never adjusts the other, so a
	 * sale has to update both through their setters.
	 */
	private int pro_has_num; //库存数量
	private int pro_sel_num; //销售数量
	
	
	public String getPro_name() {
		return pro_name;
	}
	public void setPro_name(String pro_name) {
		this.pro_name = pro_name;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPro_has_num() {
		return pro_has_num;
	}
	public void setPro_has_num(int pro_has_num) {
		this.pro_has_num = pro_has_num;
	}
	
	public int getUp_id() {
		return up_id;
	}
	public void setUp_id(int up_id) {
		this.up_id = up_id;
	}
	public String getPro_photo() {
		return pro_photo;
	}
	public void setPro_photo(String pro_photo) {
		this.pro_photo = pro_photo;
	}
	public int getPro_sel_num() {
		return pro_sel_num;
	}
	public void setPro_sel_num(int pro_sel_num) {
		this.pro_sel_num = pro_sel_num;
	}
	
	public String getInsert_time() {
		return insert_time;
	}
	public void setInsert_time(String insert_time) {
		this.insert_time = insert_time;
	}
	public String getPro_memo() {
		return pro_memo;
	}
	public void setPro_memo(String pro_memo) {
		this.pro_memo = pro_memo;
	}
	public String getUp_time() {
		return up_time;
	}
	public void setUp_time(String up_time) {
		this.up_time = up_time;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}
	public String getPro_mini_photo() {
		return pro_mini_photo;
	}
	public void setPro_mini_photo(String pro_mini_photo) {
		this.pro_mini_photo = pro_mini_photo;
	}

}
