/*
 * Abstract check view for one module. MCULManager calls initView, onShow and getView when the
 * panel opens, then onHide and removeView when it closes. hasPayId is false for a null table.
 */
package cn.norrovia.module.modulecheck;

import android.view.View;

import com.eclipsesource.json.JsonObject;

/**
 * 一个模块的检测视图, 由MCULManager按"MC+模块名"创建
 */
public abstract class BaseModuleCheck {
    public abstract View getView();

    public abstract void initView();

    public abstract void initListener();

    public abstract void onShow();

    public abstract void onHide();

    public abstract void removeView();

    protected boolean hasPayId(String payId, JsonObject payInfo) {
        return payInfo != null && payInfo.get(payId) != null;
    }

    protected JsonObject buildPayParams(String payId) {
        JsonObject params = new JsonObject();
        params.set("payId", payId);
        return params;
    }
}
