/*
 * Maps a titled set of emoticons from JSON: an int id, a subtitle and an array of Emotion items.
 * Each item has its own int id, a name and an image URL.
 */
package im.weshine.stickers.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 表情图标实体类
 **/

public class Emotions implements Serializable {

	/** Emotion集合的ID**/
	@Expose
	@SerializedName("id")
	public int id;

	/**Emotion集合的次标题**/
	@Expose
	@SerializedName("title")
	public String title;
	
	/**
	 * Emotion集合
	 **/
	@Expose
	@SerializedName("list")
	public Emotion[] list;
	
	public class Emotion implements Serializable{

		/**Emoji ID**/
		@Expose
		@SerializedName("id")
		public int id;

		/**Emoji 名称**/
		@Expose
		@SerializedName("name")
		public String name;
		
		/**Emoji 图片地址**/
		@Expose
		@SerializedName("img")
		public String img;
	}
	
}
