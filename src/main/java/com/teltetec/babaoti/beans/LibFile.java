/*
 * Holds one library-file record as a mutable bean with a getter and setter per field and no other
 * logic. The id is an int, while the name, digest, path, insertion time and version are Strings;
 * so_version is stored as text, so nothing here orders versions numerically.
 */
package com.teltetec.babaoti.beans;

public class LibFile {

	private int id;
	private String so_name;
	private String so_md5;
	private String so_path;
	private String insert_time;
	private String so_version;
	
	public String getSo_version() {
		return so_version;
	}
	public void setSo_version(String so_version) {
		this.so_version = so_version;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getInsert_time() {
		return insert_time;
	}
	public void setInsert_time(String insert_time) {
		this.insert_time = insert_time;
	}
	public String getSo_md5() {
		return so_md5;
	}
	public void setSo_md5(String so_md5) {
		this.so_md5 = so_md5;
	}
	public String getSo_name() {
		return so_name;
	}
	public void setSo_name(String so_name) {
		this.so_name = so_name;
	}
	public String getSo_path() {
		return so_path;
	}
	public void setSo_path(String so_path) {
		this.so_path = so_path;
	}
	
}
