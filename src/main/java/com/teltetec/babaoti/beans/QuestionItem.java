/*
 * Holds one question entry, combining fields whose comments point to several source tables, and
 * lets Android pass it between components as a Parcelable. Callers fill it through setters;
 * writeToParcel flattens every field into a Parcel in one fixed order, and the protected Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Fields are declared
 * both above and below the accessors, which Java allows; all eighteen take part in parcelling.
 */
package com.teltetec.babaoti.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class QuestionItem implements Parcelable {

	private int id; //col_question_list
	private int user_id; //col_question_list
	private int catalog_id; //col_question_list
	private int is_over; //col_question_list
	private String store_status; //col_question_list
	private String over_time; 
	private String done_status;
	private String head_photo;
	/**
	 * Parcelled last, as a String list, after every scalar field.
	 */
	private List<String> urlList;
	public List<String> getUrlList() {
		return urlList;
	}
	public void setUrlList(List<String> urlList) {
		this.urlList = urlList;
	}
	public String getStore_status() {
		return store_status;
	}
	public void setStore_status(String store_status) {
		this.store_status = store_status;
	}
	public String getOver_time() {
		return over_time;
	}
	public void setOver_time(String over_time) {
		this.over_time = over_time;
	}
	public String getDone_status() {
		return done_status;
	}
	public void setDone_status(String done_status) {
		this.done_status = done_status;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPoint_type() { //col_points_type
		return point_type;
	}
	public void setPoint_type(String point_type) {
		this.point_type = point_type;
	}
	public int getUser_id() {
		return user_id;
	}
	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
	public int getCatalog_id() {
		return catalog_id;
	}
	public void setCatalog_id(int catalog_id) {
		this.catalog_id = catalog_id;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public int getIs_over() {
		return is_over;
	}
	public void setIs_over(int is_over) {
		this.is_over = is_over;
	}
	public String getInsert_time() {
		return insert_time;
	}
	public void setInsert_time(String insert_time) {
		this.insert_time = insert_time;
	}
	public String getPoint_type_name() { //col_points_type
		return point_type_name;
	}
	public void setPoint_type_name(String point_type_name) {
		this.point_type_name = point_type_name;
	}
	public String getQa_title() {
		return qa_title;
	}
	public void setQa_title(String qa_title) {
		this.qa_title = qa_title;
	}
	public String getUser_name() { // col_user_info
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getQa_content() {
		return qa_content;
	}
	public void setQa_content(String qa_content) {
		this.qa_content = qa_content;
	}
	public int getQa_store_num() {
		return qa_store_num;
	}
	public void setQa_store_num(int qa_store_num) {
		this.qa_store_num = qa_store_num;
	}
	public int getQa_ans_num() {
		return qa_ans_num;
	}
	public void setQa_ans_num(int qa_ans_num) {
		this.qa_ans_num = qa_ans_num;
	}
	
	public String getHead_photo() {
		return head_photo;
	}
	public void setHead_photo(String head_photo) {
		this.head_photo = head_photo;
	}

	private int point; //col_points_type
	private String point_type;
	private String insert_time;
	private String point_type_name; //col_points_type
	private String qa_title; //col_question_list
	private String user_name; //col_user_info
	private String qa_content; //col_question_list
	private int qa_store_num; //col_question_list
	private int qa_ans_num; //col_question_list

	/**
	 * Returns 0, meaning none of the parcelled fields is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is a contract with the Parcel constructor: Parcel data carries no field
	 * names, so values are read back purely by position. For example the third string written is
	 * done_status and the first int is id; if one side moves or adds a field, every later read
	 * shifts and ints and strings land in the wrong fields. Any new field must be added at the
	 * same spot in both methods.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.store_status);
		dest.writeString(this.over_time);
		dest.writeString(this.done_status);
		dest.writeInt(this.id);
		dest.writeInt(this.point);
		dest.writeInt(this.is_over);
		dest.writeString(this.point_type);
		dest.writeString(this.insert_time);
		dest.writeString(this.point_type_name);
		dest.writeInt(this.user_id);
		dest.writeString(this.qa_title);
		dest.writeString(this.user_name);
		dest.writeInt(this.catalog_id);
		dest.writeString(this.qa_content);
		dest.writeInt(this.qa_store_num);
		dest.writeInt(this.qa_ans_num);
		dest.writeString(this.head_photo);
		dest.writeStringList(this.urlList);
	}

	public QuestionItem() {
	}

	/**
	 * Rebuilds the object by reading values in exactly the order writeToParcel wrote them; urlList
	 * is read with createStringArrayList, which yields a new ArrayList rather than the instance
	 * that was written.
	 */
	protected QuestionItem(Parcel in) {
		this.store_status = in.readString();
		this.over_time = in.readString();
		this.done_status = in.readString();
		this.id = in.readInt();
		this.point = in.readInt();
		this.is_over = in.readInt();
		this.point_type = in.readString();
		this.insert_time = in.readString();
		this.point_type_name = in.readString();
		this.user_id = in.readInt();
		this.qa_title = in.readString();
		this.user_name = in.readString();
		this.catalog_id = in.readInt();
		this.qa_content = in.readString();
		this.qa_store_num = in.readInt();
		this.qa_ans_num = in.readInt();
		this.head_photo = in.readString();
		this.urlList = in.createStringArrayList();
	}

	/**
	 * Android looks up this public static final field by name to unparcel QuestionItem objects;
	 * newArray only allocates an array of nulls of the requested size.
	 */
	public static final Creator<QuestionItem> CREATOR = new Creator<QuestionItem>() {
		@Override
		public QuestionItem createFromParcel(Parcel source) {
			return new QuestionItem(source);
		}

		@Override
		public QuestionItem[] newArray(int size) {
			return new QuestionItem[size];
		}
	};
}
