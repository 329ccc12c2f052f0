/*
 * Holds one check-in response as three ints with plain getters and setters; since all are
 * primitives, a fresh object reads user_status 0, the not-signed value, with zero coins and zero
 * days.
 */
package com.teltetec.babaoti.beans;

public class SignMesg {
	
	private int user_status; //0:未签到；1：已签到
	private int user_points; //用户目前钱币
	private int sign_num;//签到 签到天数
	
	public int getSign_num() {
		return sign_num;
	}
	public void setSign_num(int sign_num) {
		this.sign_num = sign_num;
	}
	public int getUser_points() {
		return user_points;
	}
	public void setUser_points(int user_points) {
		this.user_points = user_points;
	}
	public int getUser_status() {
		return user_status;
	}
	public void setUser_status(int user_status) {
		this.user_status = user_status;
	}
	
	
	
	
}
