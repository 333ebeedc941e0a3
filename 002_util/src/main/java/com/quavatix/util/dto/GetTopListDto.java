/*
 * Serializable wrapper around a single string array; the getter and setter hand over the array
 * reference itself, without copying.
 */
package com.quavatix.util.dto;

import java.io.Serializable;

public class GetTopListDto implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String[] outTopList;

	public String[] getOutTopList() {
		return outTopList;
	}

	public void setOutTopList(String[] outTopList) {
		this.outTopList = outTopList;
	}
	
}
