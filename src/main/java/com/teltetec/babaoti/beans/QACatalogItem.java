package com.teltetec.babaoti.beans;

/**
 * One Q&A catalog entry: a grade (pid 0) or a subject under a grade. isSelect is local UI state.
 */
public class QACatalogItem {

	private int id;//主键 ID
	private int pid;//父目录 ID
	private String catalog_name;//年级或科目名
	private boolean isSelect;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public String getCatalog_name() {
		return catalog_name;
	}
	public void setCatalog_name(String catalog_name) {
		this.catalog_name = catalog_name;
	}
	public boolean isSelect() {
		return isSelect;
	}
	public void setIsSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
}
