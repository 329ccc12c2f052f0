package com.teltetec.babaoti.beans;

/**
 * One row of a question (getQueAndAnsList): sorted by ans_id, row 0 is the stem (with que_answer,
 * the ans_id of the right choice, and que_answer_detail), then the choices A to D.
 */
public class ExerciseAnswer {

	private int ans_id;
	private String content;//HTML 内容
	private String que_answer;//正确选项的 ans_id
	private String que_answer_detail;//答案解析

	public int getAns_id() {
		return ans_id;
	}
	public String getContent() {
		return content;
	}
	public String getQue_answer() {
		return que_answer;
	}
	public String getQue_answer_detail() {
		return que_answer_detail;
	}
}
