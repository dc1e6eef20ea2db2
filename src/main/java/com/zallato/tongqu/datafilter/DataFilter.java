/*
 * Callback contract that receives loaded data as an Object, which each implementation casts.
 */
package com.zallato.tongqu.datafilter;

/**
 * 数据过滤器接口
 */
public interface DataFilter {
	public void onDataReadyListener(Object obj);

}
