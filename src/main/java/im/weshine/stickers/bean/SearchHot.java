package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/***
 * 热搜词实体类
 ***/
public class SearchHot implements Serializable{

	/**搜索词**/
	@Expose
	@SerializedName("word")
	public String name;
	
	/***搜索词背景色**/
	@Expose
	@SerializedName("color")
	public String color;
	
}
