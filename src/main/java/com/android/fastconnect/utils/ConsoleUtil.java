package com.android.fastconnect.utils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleUtil {

    private static final Logger log = LoggerFactory.getLogger(ConsoleUtil.class);

    /**
     * Keys are substrings of adb and scrcpy output, and values are the messages shown to users.
     */
    public static HashMap<String, String> map = new HashMap<>();

    static {
        map.put("INFO: Enable show_touches", "已打开触摸点");
        map.put("INFO: Disable show_touches", "已关闭触摸点");
        map.put("ERROR: \"show_touches\"", "打开触摸点出错");
        map.put("disconnected", "正在断开链接");
        map.put("error: device offline", "设备不在线");
        map.put("INFO: Initial texture:", "链接成功");
        map.put("error: device still authorizing", "设备未授权");
        map.put("WARN: Max FPS is only supported since Android 10", "最大帧率只支持安卓10以上,已忽略此设置");
    }

    /**
     * Returns the translation of the first key found in the line, or null if none is found.
     * HashMap order is unspecified, so a line containing several keys may map to any of them.
     */
    public static String handle(String line) {
        log.info(line);
        for (String s : map.keySet()) {
            if (line.contains(s)) {
                log.info(map.get(s));
                return map.get(s);
            }
        }
        return null;
    }
}
