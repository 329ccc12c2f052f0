/*
 * Holds one document entry as a mutable bean: each field has a plain getter and setter, with no
 * validation or derived values, so whatever a caller sets is returned unchanged. Identifiers,
 * statuses, timestamps and the digest are all kept as Strings, counts and the version as ints, and
 * the combined score as a float. local_file_path is separate from data_src, and nothing here keeps
 * the two in step.
 */
package com.teltetec.babaoti.beans;

public class DocumentItem {

	private String id;//主键 ID
	private String data_name;//文档集名字
	/**
	 * An int with no range check, so negative values are stored as given and an unset value reads
	 * as 0.
	 */
	private int data_points;//钱币
	private String catalog_id;
	private String user_id;
	private String data_src;
	private String up_user_id;
	/**
	 * Status fields such as this one and good_status are free Strings; the class defines no
	 * allowed values, so comparisons are up to the caller.
	 */
	private String down_status;
	private String good_status;
	private String depart_id;
	private int good_num;
	private int praise_num;
	private int data_version;
	private String data_content;
	private String store_status;//仓库状态
	/**
	 * Only holds the digest text supplied by the caller; no hashing or comparison against the file
	 * at local_file_path happens here.
	 */
	private String data_md5;
	private int user_type;//谁的试题
	/**
	 * A float that is set directly, not computed from good_num or praise_num, so it can disagree
	 * with those counts unless the caller keeps them in line.
	 */
	private float praise_val;//综合评分
	
	private String insert_time;
	private String up_time;
	
	private String local_file_path; //本地文件路径名
	
	
	public String getLocal_file_path() {
		return local_file_path;
	}
	public void setLocal_file_path(String local_file_path) {
		this.local_file_path = local_file_path;
	}
	public String getData_content() {
		return data_content;
	}
	public void setData_content(String data_content) {
		this.data_content = data_content;
	}
	public int getData_version() {
		return data_version;
	}
	public void setData_version(int data_version) {
		this.data_version = data_version;
	}
	public String getDepart_id() {
		return depart_id;
	}
	public void setDepart_id(String depart_id) {
		this.depart_id = depart_id;
	}
	public String getStore_status() {
		return store_status;
	}
	public void setStore_status(String store_status) {
		this.store_status = store_status;
	}
	public String getData_md5() {
		return data_md5;
	}
	public void setData_md5(String data_md5) {
		this.data_md5 = data_md5;
	}
	public int getUser_type() {
		return user_type;
	}
	public void setUser_type(int user_type) {
		this.user_type = user_type;
	}
	public float getPraise_val() {
		return praise_val;
	}
	public void setPraise_val(float praise_val) {
		this.praise_val = praise_val;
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
	public String getGood_status() {
		return good_status;
	}
	public void setGood_status(String good_status) {
		this.good_status = good_status;
	}
	public String getDown_status() {
		return down_status;
	}
	public void setDown_status(String down_status) {
		this.down_status = down_status;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUp_user_id() {
		return up_user_id;
	}
	public void setUp_user_id(String up_user_id) {
		this.up_user_id = up_user_id;
	}
	public String getData_name() {
		return data_name;
	}
	public void setData_name(String data_name) {
		this.data_name = data_name;
	}
	public int getData_points() {
		return data_points;
	}
	public void setData_points(int data_points) {
		this.data_points = data_points;
	}
	public int getGood_num() {
		return good_num;
	}
	public void setGood_num(int good_num) {
		this.good_num = good_num;
	}
	public int getPraise_num() {
		return praise_num;
	}
	public void setPraise_num(int praise_num) {
		this.praise_num = praise_num;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getData_src() {
		return data_src;
	}
	public void setData_src(String data_src) {
		this.data_src = data_src;
	}
	public String getCatalog_id() {
		return catalog_id;
	}
	public void setCatalog_id(String catalog_id) {
		this.catalog_id = catalog_id;
	}

}
