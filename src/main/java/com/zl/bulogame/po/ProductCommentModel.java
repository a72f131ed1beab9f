/*
 * Builds product comments from a JSON array. parse reads five scalar fields for each element, then
 * converts that element's pictures array into PictureModel entries added to the comment's own
 * list. The list is created with the object, and getPictures returns that same list, so callers
 * that change it change the comment.
 */
package com.zl.bulogame.po;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品的一条评价，commentTime 为秒，pictures 为评价所附的图片。
 */
public class ProductCommentModel {

	private int commentId;

	private String face;

	private String nickname;

	private String commentContent;

	private long commentTime;

	private List<PictureModel> pictures = new ArrayList<PictureModel>();

	public int getCommentId() {
		return commentId;
	}

	public String getFace() {
		return face;
	}

	public String getNickname() {
		return nickname;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public long getCommentTime() {
		return commentTime;
	}

	public List<PictureModel> getPictures() {
		return pictures;
	}

	public static List<ProductCommentModel> parse(JSONArray array) throws JSONException {
		List<ProductCommentModel> list = new ArrayList<ProductCommentModel>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			ProductCommentModel comment = new ProductCommentModel();
			comment.commentId = object.getInt("comment_id");
			comment.face = object.getString("face");
			comment.nickname = object.getString("nickname");
			comment.commentContent = object.getString("comment_content");
			comment.commentTime = object.getLong("comment_time");
			// getJSONArray throws when pictures is absent or not an array, so every comment needs
			// the key; an empty array just leaves the list empty.
			JSONArray pictureArray = object.getJSONArray("pictures");
			for (int j = 0; j < pictureArray.length(); j++) {
				JSONObject pictureObject = pictureArray.getJSONObject(j);
				PictureModel picture = new PictureModel();
				// The server key for the picture address is pic, stored as the model's url.
				picture.setUrl(pictureObject.getString("pic"));
				picture.setWidth(pictureObject.getInt("width"));
				picture.setHeight(pictureObject.getInt("height"));
				comment.pictures.add(picture);
			}
			list.add(comment);
		}
		return list;
	}
}
