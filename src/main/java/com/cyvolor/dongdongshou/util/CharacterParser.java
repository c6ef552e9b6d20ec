/*
 * Converts Chinese text to lowercase pinyin without tones, writing ü as v, with one syllable per
 * character and no separators, using pinyin4j. A shared singleton holds the output format, which
 * the constructor sets up once. A small table overrides characters whose first pinyin4j reading is
 * wrong in city names, and characters with no pinyin, such as Latin letters or digits, are copied
 * unchanged.
 */
package com.cyvolor.dongdongshou.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.HashMap;
import java.util.Map;

/** 汉字转拼音 */
public class CharacterParser {

	/** 城市名中的多音字（重庆、长沙、厦门），pinyin4j 的第一个读音不是城市名的读音 */
	private static final Map<Character, String> CITY_READINGS = new HashMap<Character, String>();
	static {
		CITY_READINGS.put('重', "chong");
		CITY_READINGS.put('长', "chang");
		CITY_READINGS.put('厦', "xia");
	}

	private static final CharacterParser instance = new CharacterParser();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return instance;
	}

	/**
	 * For 重庆 the table gives chong and pinyin4j's first reading of 庆 gives qing, so the result is
	 * chongqing; the override applies to every occurrence of the character, not only inside city
	 * names.
	 */
	public String getSelling(String chinese) {
		StringBuilder sb = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			String[] pinyin;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw new IllegalStateException(e);
			}
			if (CITY_READINGS.containsKey(c)) {
				sb.append(CITY_READINGS.get(c));
			} else if (pinyin != null && pinyin.length > 0) {
				sb.append(pinyin[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
