/*
 * Plain holder for the inputs of a reflection-based parse: request parameters, the class to build,
 * a class for array entries and a list of keys. The four-argument constructor and all setters
 * store references as given, and the no-argument constructor leaves every field null.
 */
package com.valrorio.rrtxt;

import java.util.List;
import java.util.Map;

/**
 * 反射的参数的属性字段
 */
public class IccpParam {

	private Map<String,String> params;
	private Class<?>   cObj;  //对象
	/**
	 * Kept apart from cObj so that array entries can be of a different class from the outer
	 * object.
	 */
	private Class<?>   cData; //数组的不同的对象
	private List<String>   cMapd; //数组的不同的对象的key;
	
	public IccpParam() {
		super();
	}
	public IccpParam(Map<String, String> params, Class<?> cObj,
			Class<?> cData, List<String> cMapd) {
		super();
		this.params = params;
		this.cObj = cObj;
		this.cData = cData;
		this.cMapd = cMapd;
	}  
	public Map<String, String> getParams() {
		return params;
	}
	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	public Class<?> getcObj() {
		return cObj;
	}
	public void setcObj(Class<?> cObj) {
		this.cObj = cObj;
	}
	public List<String> getcMapd() {
		return cMapd;
	}
	public void setcMapd(List<String> cMapd) {
		this.cMapd = cMapd;
	}
	public Class<?> getcData() {
		return cData;
	}
	public void setcData(Class<?> cData) {
		this.cData = cData;
	}
}
