package com.teltetec.babaoti.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One question of the question bank (getQueList, getDoneQue, getStoreQue). Its stem and choices
 * are fetched separately as ExerciseAnswer rows. my_answer is 0 for unanswered, else 1 to 4
 * (A to D).
 */
public class Exercise implements Parcelable {

	private int id;//主键 ID
	private String store_status;//"1": 已收藏
	private int my_answer;//我的答案

	public int getId() {
		return id;
	}
	public String getStore_status() {
		return store_status;
	}
	public void setStore_status(String store_status) {
		this.store_status = store_status;
	}
	public int getMy_answer() {
		return my_answer;
	}
	public void setMy_answer(int my_answer) {
		this.my_answer = my_answer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads the fields back in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.store_status);
		dest.writeInt(this.my_answer);
	}

	public Exercise() {
	}

	protected Exercise(Parcel in) {
		this.id = in.readInt();
		this.store_status = in.readString();
		this.my_answer = in.readInt();
	}

	public static final Creator<Exercise> CREATOR = new Creator<Exercise>() {
		@Override
		public Exercise createFromParcel(Parcel source) {
			return new Exercise(source);
		}

		@Override
		public Exercise[] newArray(int size) {
			return new Exercise[size];
		}
	};
}
