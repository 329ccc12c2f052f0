package com.teltetec.babaoti.beans;

/**
 * One recharge product (getProducePrice). points is display text such as "100金币", since it goes
 * straight into setText. isSelected is local UI state.
 */
public class Produce {

	private int id;//主键 ID
	private String points;//所得钱币说明
	private String money;//价格(元)
	private boolean isSelected;

	public int getId() {
		return id;
	}
	public String getPoints() {
		return points;
	}
	public String getMoney() {
		return money;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
