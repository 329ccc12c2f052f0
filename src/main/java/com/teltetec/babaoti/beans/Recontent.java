/*
 * Pairs a result list of any type with a total count that is set separately and never checked
 * against the list's size.
 */
package com.teltetec.babaoti.beans;

import java.util.List;

public class Recontent<E> {

	private List<E> relist;
	private int total;
	
	public List<E> getRelist() {
		return relist;
	}
	public void setRelist(List<E> relist) {
		this.relist = relist;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
}
