/*
 * One shared DisplayImageOptions with the library's simple defaults, for image display calls.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {
    // 图片显示选项
    public static DisplayImageOptions options = DisplayImageOptions.createSimple();
}
