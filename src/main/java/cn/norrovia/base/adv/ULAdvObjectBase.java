/*
 * State shared by channel ad objects. initStatus starts false, and ULAdv233UnionObject refuses to
 * show an ad until setInitStatus(true) has been called.
 */
package cn.norrovia.base.adv;

/**
 * 渠道广告对象: 广告名(Inter、Video…)与参数由AdvManager按o_sdk_adv_params设置
 */
public abstract class ULAdvObjectBase extends AdvObject {
    protected String advName;
    protected String param;
    protected boolean initStatus = false;

    public void setInitStatus(boolean status) {
        initStatus = status;
    }
}
