package com.huawei.ahdp.utils.pinyin;

/**
 * Pinyin codes of the chars U+4E00 + [0, 7000), packed from PinyinData.
 */
final class PinyinCode1 {
    static final byte[] HIGH_BITS = new byte[(7000 + 7) / 8];

    static final byte[] CODES = new byte[7000];

    static {
        PinyinData.pack(0, 7000, HIGH_BITS, CODES);
    }

    private PinyinCode1() {
    }
}
