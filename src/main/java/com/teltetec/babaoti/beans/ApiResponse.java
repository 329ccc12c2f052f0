package com.teltetec.babaoti.beans;

/**
 * One server reply: recode "2000" on success, remsg (and errorMsg) the failure text, recontent
 * the page of results.
 */
public class ApiResponse<T> {

	private String recode;
	private String remsg;
	private Recontent<T> recontent;

	public String getRecode() {
		return recode;
	}
	public String getRemsg() {
		return remsg;
	}
	public Recontent<T> getRecontent() {
		return recontent;
	}
}
