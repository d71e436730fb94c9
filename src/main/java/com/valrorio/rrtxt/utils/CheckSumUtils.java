/*
 * Builds a checksum string from a parameter map's values and a short platform tag from the Android
 * release string, and sorts an Integer vector in ascending order. The checksum takes the non-empty
 * values in key order, joins them with "|", appends a fixed suffix, and hashes the result through
 * MD5Util.md5_code.
 */
package com.valrorio.rrtxt.utils;

import android.os.Build;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class CheckSumUtils {

	/**
	 * 对参数进行排序，得到签名信息
	 * 
	 * @param params用来进行排序
	 * @return 签名信息
	 */
	public static String getCheckSum(Map<String, Object> params) {

		// 1、取出所有参数键名
		StringBuffer tempstr = new StringBuffer();
		Set<String> keys = params.keySet();
		// 2、对键名用TreeSet 进行排序
		TreeSet<String> treeSet = new TreeSet<String>(keys);
		
		// 3、对TreeSet 采用 Iterator 进行遍历
		for (Iterator<String> i = treeSet.iterator(); i.hasNext();) {
			String key = i.next();
			// Only values go into the string, not keys, and null or "" values are skipped. For
			// example, {b:"2", a:"1", c:""} gives "1|2".
			if (params.get(key) != null && !"".equals(params.get(key))) {
				// 说明签名中不包含value 为空的情况
				tempstr.append((params.get(key))).append("|");
			}
		}
		// 4、 删除最后一个 "|"，并追加签名密钥
		if (tempstr.length() > 0) {
			// If every value was skipped, the buffer stays empty and only the suffix gets hashed.
			tempstr.deleteCharAt(tempstr.length() - 1);
		}
		tempstr.append("CHECKSUM_SALT");
		return MD5Util.md5_code(tempstr.toString());
	}
	
	public static String getChannel(){
		String channel = "";
		// 平台
		String release = android.os.Build.VERSION.RELEASE;
		// Keeps at most three characters of the release: "9" gives "And9" and "10.0.1" gives
		// "And10.".
		if (release.length() <= 3) {
			channel = "And" + release;
		}else if(release.length() > 3){
			channel = "And" + release.substring(0, 3);
		}else{
			channel = "And";
		}
		return channel;
	}
	
	/**
	 * 由小到大排序
	 * @param v
	 * @return
	 */
	public static  Vector<Integer>  sequence(Vector<Integer> v){
		Comparator<Integer> cm = new MyComparator();
		// Sorts the given vector in place and returns that same instance.
		Collections.sort(v, cm);	//v对象自动被排序
		return v;
	}
	static class MyComparator implements Comparator<Integer>{
		@Override
		public int compare(Integer i1, Integer i2) {
			// Compares with intValue() so that equal boxed values give 0 rather than depending on
			// reference identity.
			return i1<i2?-1:(i1.intValue()==i2.intValue()?0:1);//从小到大排序
		}	
	}
	
}
