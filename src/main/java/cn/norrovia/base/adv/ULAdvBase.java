/*
 * Abstract base for channel ad modules: a BaseModule that also receives its ad SDK's init result
 * and registers ad events.
 */
package cn.norrovia.base.adv;

import cn.norrovia.base.BaseModule;

/**
 * 渠道广告模块基类
 */
public abstract class ULAdvBase extends BaseModule {
    public abstract void onInitResult(boolean status);

    public abstract String getConfigValue(String key);

    public abstract String queryValue(String key);

    public abstract void onRelease();

    public abstract void registerAdvEvents();
}
