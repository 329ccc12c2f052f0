package com.teltetec.babaoti.beans;

/**
 * One node of a department's document catalog tree. pid is the parent's id ("0" at the top).
 */
public class CatalogItem {

	private String id;//主键 ID
	private String pid;//父目录 ID
	private String catalog_name;//目录名
	private int catalog_level;//目录层级

	public String getId() {
		return id;
	}
	public String getPid() {
		return pid;
	}
	public String getCatalog_name() {
		return catalog_name;
	}
	public int getCatalog_level() {
		return catalog_level;
	}
}
