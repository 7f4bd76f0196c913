/*
 * Orders strings by their pinyin from PingYinUtil.getPingYin, treating null as "#" and comparing
 * as plain Strings.
 */
package com.zenretec.communication;

import java.util.Comparator;

public class PinyinComparator implements Comparator{

	

	
		public int compare(Object o1, Object o2) {
			if (o1 == null)
				o1="#";
			if (o2 == null )
				o2 = "#";
			/* 调用我们写好的转化函数 */
			String pinyin1 = PingYinUtil.getPingYin((String)o1);
			String pinyin2 = PingYinUtil.getPingYin(( String)o2);

			/* 按照正常的字符串比较方式比较转化后的拼音 */
			return pinyin1.compareTo(pinyin2);
	}
}
