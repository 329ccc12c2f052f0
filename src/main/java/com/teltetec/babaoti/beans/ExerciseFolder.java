package com.teltetec.babaoti.beans;

/**
 * One node of the question-bank catalog tree. pid 0 is the top level.
 */
public class ExerciseFolder {

	private int id;//主键 ID
	private int pid;//父目录 ID
	private String catalog_name;//目录名

	public int getId() {
		return id;
	}
	public int getPid() {
		return pid;
	}
	public String getCatalog_name() {
		return catalog_name;
	}
}
