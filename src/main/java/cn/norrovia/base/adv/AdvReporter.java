/*
 * Singleton that formats ad log lines and writes them at info level under the tag AdvReporter.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.ModuleLog;

/**
 * 广告日志上报
 */
public class AdvReporter {
    private static final AdvReporter instance = new AdvReporter();

    public static AdvReporter getInstance() {
        return instance;
    }

    /**
     * For example, buildLog("T","a","b") gives "T:a,b".
     */
    public String buildLog(String tag, String... parts) {
        return tag + ":" + String.join(",", parts);
    }

    public void report(String log) {
        ModuleLog.info("AdvReporter", log);
    }
}
