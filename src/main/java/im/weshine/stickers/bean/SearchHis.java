package im.weshine.stickers.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Most recent first, capped at max; putting an equal value again moves it to the front.
 */
public class SearchHis<T> implements Serializable {

	/**放置历史值列表*/
	private List<T> values;
	/**历史值列表最大数量*/
	private int max;
	
	/**
	 * 初始化：历史值列表
	 * @param max 		列表最大数量
	 */
	public SearchHis(int max) {
		this.values = new ArrayList<T>();
		this.max = max;
	}
	
	/**
	 * 历史值列表
	 * @param max
	 * @param tList
	 */
	public SearchHis(int max, List<T> tList) {
		values = new ArrayList<T>();
		this.max = max;
		
		if(tList != null) {
			if(tList.size() <= this.max) {
				values.addAll(tList);
			} else {
				// Keeps the first max entries, e.g. max 10 with 15 items keeps indices 0 to 9.
				values.addAll(tList.subList(0, this.max));
			}
		}
	}
	
	/**
	 * 批量放值
	 * @param tList
	 */
	public void putAll(List<T> tList) {
		int len = tList.size()<max? tList.size(): max;
		// Walks backwards so tList's first item ends up in front, e.g. [a,b,c] gives a,b,c.
		for(int i=len-1; i>=0; i--) {
			put(tList.get(i));
		}
	}
	
	/**
	 * 取值列表长度
	 * @return
	 */
	public int size() {
		return values.size();
	}
	
	/**
	 * 放值
	 * @param t
	 */
	public void put(T t) {
		if(t == null) {
			return;
		}
		//检查是否已存在记录，如果存在则移除之
		for(T val : values) {
			if(t.equals(val)) {
				values.remove(val);
				// Leaving right after the removal keeps the for-each from failing on the changed
				// list.
				break;
			}
		}
		
		//将新值放到第一位
		values.add(0, t);
		
		//限制历史纪录数量
		if(values.size() > max) {
			// One insert makes size at most max+1, so dropping index max removes the oldest.
			values.remove(max);
		}
	}
	
	/**
	 * 取值列表
	 * @return
	 */
	public List<T> get() {
		// Returns the list itself; changes made through it bypass the cap and dedup.
		return values;
	}
	
	/**
	 * 取值
	 * @param index (index从0开始)
	 * @return
	 */
	public T get(int index) {
		return values.size()<=index ? null : values.get(index);
	}
	
	/**
	 * 移除值
	 * @param index (index从0开始)
	 */
	public void remove(int index) {
		if(index < values.size()) {
			values.remove(index);
		}
	}
	
	/**
	 * 清空历史值
	 */
	public void clear() {
		values.clear();
	}
}
