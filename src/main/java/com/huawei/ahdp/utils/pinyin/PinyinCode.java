package com.huawei.ahdp.utils.pinyin;

final class PinyinCode {
    // The low 8 bits of a code come from the byte table, the 9th bit from a packed bit array.
    private static short readCode(byte[] hasShengMu, byte[] code, int index) {
        // Example: index 10 reads code[10] and bit 2 of hasShengMu[1]. A byte of 0xFF with that
        // bit set gives 511, so codes range over 0..511.
        int i = index / 8;
        int y = index % 8;
        short x = (short)(code[index] & 0xFF);
        if ((hasShengMu[i] & PinyinData.BIT_MASKS[y]) != 0) {
            x = (short)(x | 256);
        }

        return x;
    }

    /**
     * Only called for chars from U+4E00 to U+9FA5, so i stays within 0..20901 and each table is
     * read with an offset below 7000.
     */
    private static int getPinyinIndex(char c) {
        int i = c - 19968;
        if (i >= 0 && i < 7000) {
            return readCode(PinyinCode1.HIGH_BITS, PinyinCode1.CODES, i);
        } else if (7000 <= i && i < 14000) {
            return readCode(PinyinCode2.HIGH_BITS, PinyinCode2.CODES, i - 7000);
        } else {
            return readCode(PinyinCode3.HIGH_BITS, PinyinCode3.CODES, i - 14000);
        }
    }

    public static String toPinyin(char c) {
        // 12295 is the ideographic number zero, read as "LING"
        if (19968 <= c && c <= 40869 && getPinyinIndex(c) > 0 || 12295 == c) {
            return 12295 == c ? "LING" : PinyinData.PINYIN_TABLE[getPinyinIndex(c)];
        }
        return String.valueOf(c);
    }
}
