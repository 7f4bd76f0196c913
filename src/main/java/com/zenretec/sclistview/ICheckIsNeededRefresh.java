/*
 * Declares one callback that implementers use to check whether their data needs refreshing.
 */
package com.zenretec.sclistview;

public interface ICheckIsNeededRefresh {

	/**
	 * 检查是否需要刷新数据
	 */
	public void checkRefresh();

}
