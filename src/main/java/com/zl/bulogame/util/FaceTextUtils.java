/*
 * Turns text containing tags such as `<name>` into a SpannableString that shows the matching emoji
 * drawable in place of each tag. buildFaceText scans the text for tags and looks each name up in a
 * map from resource entry name to drawable id. That map is built once from the EmojiResource
 * groups and shared by every later call.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.zl.bulogame.ui.EmojiResource;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情文本: 输入框把表情写成 "<名字>" (名字即表情图片的资源名), 这里把文本中的这些标记换成表情图片.
 */
public class FaceTextUtils {
	/**
	 * Group 1 is the name between the brackets; only letters, digits and underscore match.
	 */
	private static final Pattern FACE_TAG = Pattern.compile("<(\\w+)>");
	/**
	 * Built lazily by faceIds and then reused for the life of the process.
	 */
	private static Map<String, Integer> faceIds;

	/**
	 * @param size 表情图片的边长 (像素)
	 */
	public static SpannableString buildFaceText(Context context, String text, int size) {
		// Null text gives an empty result instead of failing.
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		Map<String, Integer> ids = faceIds(context.getResources());
		Matcher m = FACE_TAG.matcher(spannable);
		while (m.find()) {
			// A tag whose name is not a known emoji is left as plain text.
			Integer id = ids.get(m.group(1));
			if (id != null) {
				Drawable drawable = context.getResources().getDrawable(id);
				// An ImageSpan takes its size from the drawable bounds, so every emoji is drawn
				// size by size pixels.
				drawable.setBounds(0, 0, size, size);
				// The span covers the whole tag, brackets included, so the full tag is replaced by
				// the image.
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/** 表情资源名到资源 id, 取自 EmojiResource 的各组 */
	private static synchronized Map<String, Integer> faceIds(Resources res) {
		// The method is synchronized, so two threads cannot both build the map.
		if (faceIds == null) {
			Map<String, Integer> map = new HashMap<String, Integer>();
			int[][] groups = { EmojiResource.emojiGroup1, EmojiResource.emojiGroup2, EmojiResource.emojiGroup3,
					EmojiResource.emojiGroup4, EmojiResource.emojiGroup5, EmojiResource.emojiGroup6,
					EmojiResource.emojiGroup7, EmojiResource.emojiGroup8, EmojiResource.emojiGroup9 };
			for (int[] group : groups) {
				for (int id : group) {
					try {
						// If the same entry name occurs in more than one group, the id seen last
						// replaces the earlier one.
						map.put(res.getResourceEntryName(id), id);
					} catch (Resources.NotFoundException e) {
						// An id with no resource entry is logged and skipped; the rest of the map
						// is still built.
						Logger.log(e);
					}
				}
			}
			// The field is assigned only after the map is complete, so no caller sees a partial
			// map.
			faceIds = map;
		}
		return faceIds;
	}
}
