/*
 * An abstract ad that is shown with a json request; AdvManager hands these out by key.
 */
package cn.norrovia.base.adv;

import com.eclipsesource.json.JsonObject;

/**
 * 一个可展示的广告
 */
public abstract class AdvObject {
    public abstract void show(JsonObject jo);
}
