/*
 * Turns text into a SpannableString in which each emoticon code, a slash followed by a name, is
 * covered by an ImageSpan holding the matching raw image scaled to the emo_icon_size dimension.
 * The code-to-resource table is built once from the emotion string array and the raw resource
 * fields, then kept in the shared static map. getExpressionString compiles the pattern and starts
 * dealExpression at offset 0; that call places one image and recurses from the image's end.
 */
package com.galratec.coway.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.galratec.coway.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能：表情帮助类
 */
public class EmotionUtil {
	/**
	 * Stays empty until the first dealExpression call fills it; every key carries the leading
	 * slash.
	 */
	public static HashMap<String, Integer> emoMap = new HashMap<String, Integer>();// 表情文字到资源id的映射

	/**
	 * 处理表情
	 * 
	 * @param context
	 * @param spannableString
	 * @param patten
	 * @param start
	 */
	public static void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start) {
		if (emoMap.isEmpty()) {
			emoMap = stringToEmotion(context);
		}
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {// 匹配位置在起始偏移之前，就跳过
				continue;
			}
			Integer resId = 0;
			// The pattern covers only the slash and one character, so longer codes are found by
			// extending the match. i from 2 to 5 takes 3 to 6 characters, so in "/ab" the match
			// "/a" grows to "/ab". When the text ends first, key keeps its last value.
			if (!emoMap.containsKey(key)) {// 一个字符匹配不到的情况
				for (int i = 2; i <= 5; i++) {
					// 2个到5个的情况
					if ((matcher.start() + i) < spannableString.length()) {
						key = spannableString.subSequence(matcher.start(), (matcher.start() + i) + 1).toString();// 顺序取值
					}
					if (emoMap.containsKey(key)) {
						resId = emoMap.get(key);
						break;
					}
				}
			} else {
				resId = emoMap.get(key);
			}
			// No entry fits at any length, so this match is skipped and the search moves on.
			if (resId == 0) {
				continue;
			}
			Bitmap tmpbitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			int iconLength = (int) context.getResources().getDimension(R.dimen.emo_icon_size);
			Bitmap bitmap = Bitmap.createScaledBitmap(tmpbitmap, iconLength, iconLength, true);
			// 生成这个表情所在位置的图片
			ImageSpan imageSpan = new ImageSpan(bitmap);
			// Uses key's own length, so a code found by extending the match is covered in full.
			int end = matcher.start() + key.length();
			spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 给对应位置设置上表情代表的图片
			if (end < spannableString.length()) {// 表情后有字符
				dealExpression(context, spannableString, patten, end);// 以表情的结束位置为起始点，继续查找后面的表情
			}
			break;// 后面的表情已由递归处理，退出本轮查找
		}
	}

	public static SpannableString getExpressionString(Context context, String str) {
		if (str == null) {
			str = "";
		}
		SpannableString spannableString = new SpannableString(str);
		// 生成匹配表情文字的pattern
		Pattern sinaPatten = Pattern.compile("(/[\\u4e00-\\u9fa5]{1})|(/[a-zA-Z]{1})", Pattern.CASE_INSENSITIVE);
		dealExpression(context, spannableString, sinaPatten, 0);
		return spannableString;
	}

	public static HashMap<String, Integer> stringToEmotion(Context context) {
		String[] strEmo = context.getResources().getStringArray(R.array.emotion);
		HashMap<String, Integer> emotions = new HashMap<String, Integer>();
		try {
			int i = 0;
			Field[] fields = R.raw.class.getDeclaredFields();
			for (Field field : fields) {
				// Each raw field whose name starts with f is paired with the next entry of the
				// emotion array, in the order the fields are visited.
				if (field.getName().startsWith("f")) {// 以f开头的raw资源就是表情
					emotions.put("/" + strEmo[i++], field.getInt(R.raw.class));
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return emotions;
	}
}
