/*
 * Holds a search suggestion with a name and an int weight, and orders suggestions by weight.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/***
 * 返回的收索提示实体类
 ***/
public class SearchSugg implements Comparable<SearchSugg>, Serializable{

	/***搜索词**/
	@Expose
	@SerializedName("name")
	public String name;
	
	/***相似度**/
	@Expose
	@SerializedName("weight")
	public int weight;

	@Override
	public int compareTo(SearchSugg another) {
		// Sorts in ascending order of weight. For example, weights 3 and 7 give -4, so the 3 sorts
		// first.
		return this.weight - another.weight;
	}
	
}
