package com.teltetec.babaoti.beans;

/**
 * One recharge order created by doCreatOrder, handed to the pay client.
 */
public class Order {

	private int id;//主键 ID
	private String order_no;//订单号
	private int pro_id;//产品 ID
	private String money;//金额(元)
	private String pro_name;//订单说明

	public int getId() {
		return id;
	}
	public String getOrder_no() {
		return order_no;
	}
	public String getMoney() {
		return money;
	}
	public String getPro_name() {
		return pro_name;
	}
}
