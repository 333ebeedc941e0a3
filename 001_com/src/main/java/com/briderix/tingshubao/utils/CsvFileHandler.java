/*
 * Splits CSV text held in memory into rows and then into comma-separated fields. parse must run
 * first: it fills the row list, and it drops blank lines and lines that start with the comment
 * marker. rowCount, colCount and getField then index into that list, and getField caches the
 * fields of the last row it split.
 */
package com.briderix.tingshubao.utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * 
 * <p>CSV内容的行列解析
 */
public final class CsvFileHandler {
	
	private String mCsvFileContent = "";
	
	private String mCommentStr = "";

	/**
	 * parse only appends to this list and never clears it, so each further call adds every kept
	 * line again.
	 */
	private ArrayList<String> mRowList = null;
	
	/**
	 * Index of the row whose fields are cached; -1 means no row has been split yet.
	 */
	private int mCurrentReadRow = -1;
	
	private String[] mCurrentReadRowFields = null;

	/**
	 * 构造函数
	 * @param csvFileContent csv内容
	 * */
	public CsvFileHandler(String csvFileContent) {
		mCsvFileContent = csvFileContent;
		mRowList = new ArrayList<String>();
	}

	/**
	 * 行列解析
	 * */
	public boolean parse() {
		BufferedReader br = null;
		boolean parseResult = false;

		try {
			StringReader sr = new StringReader(mCsvFileContent);
			br = new BufferedReader(sr);

			String line = "";
			while((line = br.readLine()) != null) {
				// A line is dropped when it is a comment or holds only whitespace, but kept lines
				// are stored untrimmed.
				if(!isCommentRow(line) && !CommonUtil.isEmpty(line.trim())) {
					mRowList.add(line);
				}
			}

			// The result is true only if the whole text was read; any Throwable is swallowed,
			// giving false, and rows added before the failure stay in the list.
			parseResult = true;
		} catch(Throwable e) {
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(Throwable e) {
				}
			}
		}
		return parseResult;
	}

	/**
	 * 获取有效行数
	 * @return 行数
	*/
	public int rowCount() {
		return mRowList.size();
	}

	/**
	 * 获取列数
	 * @param rowIndex 行索引
	 * @return 列数
	*/
	public int colCount(int rowIndex) {
		int result = 0;
		// Throws IndexOutOfBoundsException unless rowIndex is from 0 to rowCount() - 1.
		String line = mRowList.get(rowIndex);
		if(!CommonUtil.isEmpty(line)) {
			// String.split drops trailing empty strings, so "a,b,," counts 2 columns, while ",a"
			// counts 2 because the leading empty field is kept.
			String[] strs = line.split(Constants.SPLIT_STR);
			if(!CommonUtil.isEmpty(strs)) {
				result = strs.length;
			}
		}
		return result;
	}

	/**
	 * 根据行列获取字符串数据
	 * @param rowIndex 行索引
	 * @param colIndex 列索引
	 * @return 指定行列字符串
	 */
	public String getField(int rowIndex, int colIndex) {
		String result = null;
		if(mCurrentReadRow != rowIndex) {
			String line = mRowList.get(rowIndex);
			if(CommonUtil.isEmpty(line)) {
				return result;
			} else {
				mCurrentReadRowFields = line.split(Constants.SPLIT_STR);
				if(CommonUtil.isEmpty(mCurrentReadRowFields)) {
					return result;
				}
				// The cache moves only after a row splits successfully, so an empty row leaves the
				// previous row's fields cached.
				mCurrentReadRow = rowIndex;
			}
		}
		// Gives null when colIndex is past the row's last non-empty trailing field.
		if(colIndex < mCurrentReadRowFields.length) {
			result = mCurrentReadRowFields[colIndex];
		}
		return result;
	}

	/**
	 * 设置行注释标识符
	 * @param commentStr 注释标识符
	*/
	public void setCommentStr(String commentStr) {
		mCommentStr = commentStr;
	}

	/**
	 * 判断是否注释行
	 * @param line 指定行
	 * @return true:是注释行; false:不是注释行
	*/
	private boolean isCommentRow(String line) {
		boolean result = false;
		// The marker may sit at position 0 or 1: with "#", both "#x" and " #x" are comments, but "
		// #x" is not.
		if(!CommonUtil.isEmpty(mCommentStr) && (line.indexOf(mCommentStr) == 0 || line.indexOf(mCommentStr) == 1)) {
			result = true;
		}
		return result;
	}
}
