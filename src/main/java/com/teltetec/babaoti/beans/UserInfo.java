/*
 * Holds the user's profile. The id, session key, phone and invite code have getters only, while
 * name, school, city, grade, photo, points and sign-in count also have setters, so those can be
 * changed on the local copy.
 */
package com.teltetec.babaoti.beans;

/**
 * The logged-in user as the server sends it (doLogin, doUpUserInfo, doSignIn2, getUserInfo).
 * Kept in Hawk under "user_msg".
 */
public class UserInfo {

	private String pk_kst_user_list;//用户 ID
	private String key_word;//会话密钥
	private String user_name;
	private String user_phone;
	private String user_school;
	private String user_city;
	private String user_grade;
	private String head_photo;//头像路径
	private String spread_code;//邀请码
	/**
	 * Coin balance as a whole number; setUser_points replaces the value rather than adding to it.
	 */
	private int user_points;//钱币
	/**
	 * Number of sign-in days, replaced whole by setSign_num.
	 */
	private int sign_num;//签到天数

	public String getPk_kst_user_list() {
		return pk_kst_user_list;
	}
	public String getKey_word() {
		return key_word;
	}
	public String getUser_name() {
		return user_name;
	}
	/**
	 * The editable profile fields are set one by one, so a caller updating the profile changes
	 * only the fields it touches.
	 */
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getUser_phone() {
		return user_phone;
	}
	public String getUser_school() {
		return user_school;
	}
	public void setUser_school(String user_school) {
		this.user_school = user_school;
	}
	public String getUser_city() {
		return user_city;
	}
	public void setUser_city(String user_city) {
		this.user_city = user_city;
	}
	public String getUser_grade() {
		return user_grade;
	}
	public void setUser_grade(String user_grade) {
		this.user_grade = user_grade;
	}
	public String getHead_photo() {
		return head_photo;
	}
	/**
	 * Replaces the stored path string only; no image is loaded here.
	 */
	public void setHead_photo(String head_photo) {
		this.head_photo = head_photo;
	}
	public String getSpread_code() {
		return spread_code;
	}
	public int getUser_points() {
		return user_points;
	}
	public void setUser_points(int user_points) {
		this.user_points = user_points;
	}
	public int getSign_num() {
		return sign_num;
	}
	public void setSign_num(int sign_num) {
		this.sign_num = sign_num;
	}
}
