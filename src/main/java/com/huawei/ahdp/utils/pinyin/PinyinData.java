package com.huawei.ahdp.utils.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pinyin tables for the chars U+4E00..U+9FA5, built once from the pinyin4j dictionary: the
 * syllables (upper case, no tone) and, per char, the index of its first reading (0 = none).
 */
final class PinyinData {
    static final int[] BIT_MASKS = {1, 2, 4, 8, 16, 32, 64, 128};

    static final String[] PINYIN_TABLE;

    private static final int FIRST_CHAR = 19968;

    private static final int LAST_CHAR = 40869;

    private static final short[] CHAR_CODES = new short[LAST_CHAR - FIRST_CHAR + 1];

    static {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        List<String> table = new ArrayList<>();
        Map<String, Integer> codes = new HashMap<>();
        table.add("");
        for (int c = FIRST_CHAR; c <= LAST_CHAR; c++) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray((char) c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // Not thrown for this format.
            }
            if (readings == null || readings.length == 0 || readings[0].isEmpty()) {
                continue;
            }
            Integer code = codes.get(readings[0]);
            if (code == null) {
                code = table.size();
                codes.put(readings[0], code);
                table.add(readings[0]);
            }
            CHAR_CODES[c - FIRST_CHAR] = code.shortValue();
        }
        PINYIN_TABLE = table.toArray(new String[0]);
    }

    private PinyinData() {
    }

    /**
     * Packs the codes of count chars from U+4E00 + offset as PinyinCode reads them: the low 8 bits
     * in codes, the 9th bit in highBits.
     */
    static void pack(int offset, int count, byte[] highBits, byte[] codes) {
        for (int i = 0; i < count && offset + i < CHAR_CODES.length; i++) {
            short code = CHAR_CODES[offset + i];
            codes[i] = (byte) code;
            if ((code & 256) != 0) {
                highBits[i / 8] |= BIT_MASKS[i % 8];
            }
        }
    }
}
