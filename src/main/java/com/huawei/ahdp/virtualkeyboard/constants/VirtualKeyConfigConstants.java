/*
 * Limits and defaults for game keyboard keys: a cap on the key count, the key size range, and the
 * default size, position and alpha, plus a scale step.
 */
package com.huawei.ahdp.virtualkeyboard.constants;

/**
 * 游戏键盘样式常量定义
 */
public class VirtualKeyConfigConstants {

    /**
     * 整体最大50个键
     */
    public static final int MAX_KEY_NUMBERS = 50;

    /**
     * 键的大小范围定义1-10
     */
    public static final int KEY_SIZE_MAX = 10;

    public static final int KEY_SIZE_MIN = 1;

    /**
     * 默认形状的大小
	*/

    public static final int KEY_DEAULT_SIZE = 7;

	/**
	 * 默认键的x坐标定义
	 */
	public static final int KEY_DEFAULT_X = 200;
	
	/**
	 * 默认键的y坐标定义
	 */
	public static final int KEY_DEFAULT_Y = 200;

    /**
     * 游戏按键的默认透明度定义
     */

    public static final int KEY_DEAULT_ALPHA = 15;

    public static final float SCALE_RATIO = 0.1f;

}
