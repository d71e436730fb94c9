/*
 * Holds a general category's string id and name as a mutable pair; the id accessors are spelled
 * getCatergory_id and setCatergory_id, matching the field.
 */
package com.valrorio.rrtxt.entrybeans;

/**
 * 普通的类别
 *
 */
public class GenerCategoryEntry {
	/**
	 * 类别的编号
	 */
	private String catergory_id;
	/**
	 * 类别的名称
	 */
	private String category_name;
	public String getCatergory_id() {
		return catergory_id;
	}
	public void setCatergory_id(String catergory_id) {
		this.catergory_id = catergory_id;
	}
	public String getCategory_name() {
		return category_name;
	}
	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}
	
}
