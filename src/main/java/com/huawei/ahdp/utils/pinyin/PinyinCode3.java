package com.huawei.ahdp.utils.pinyin;

/**
 * Pinyin codes of the chars U+4E00 + [14000, 20902), packed from PinyinData.
 */
final class PinyinCode3 {
    static final byte[] HIGH_BITS = new byte[(6902 + 7) / 8];

    static final byte[] CODES = new byte[6902];

    static {
        PinyinData.pack(14000, 6902, HIGH_BITS, CODES);
    }

    private PinyinCode3() {
    }
}
