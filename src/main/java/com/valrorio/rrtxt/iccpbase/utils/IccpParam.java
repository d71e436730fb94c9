/*
 * Holds the settings for one JSON-to-object parse: a map of base parameters, several Class slots
 * for the outer, special, data, inner and success-callback types, and a flag that selects the
 * verification path. Its slots share their names with the parameters of JsonUtils.parse (cObj,
 * mObj, cData, iObj, inObj, msgFlag), plus rObj. Every field is read and written through a plain
 * getter and setter with no checks, so any slot may be null.
 */
package com.valrorio.rrtxt.iccpbase.utils;

import java.util.Map;

public class IccpParam {
    private Map<String,Object> params;//基础参数
    private Class<?> cObj; //最外层对象
    private Class<?> mObj;//特殊模型对应的Java对象
    private Class<?> cData;//对象
    private Class<?> iObj;//内部参数的对象
    private Class<?> inObj;//内部参数的对象
    private Class<?> rObj;//成功回调

    private boolean msgFlag;//是否是验证

    /**
     * Leaves the map and every Class slot null and msgFlag false, so callers must set the slots
     * they need before use.
     */
    public IccpParam() {
        msgFlag=false;
    }

    /**
     * Stores each argument as given; the map reference is shared with the caller, so later changes
     * to that map show through getParams.
     */
    public IccpParam(Map<String, Object> params, Class<?> cObj, Class<?> mObj,
                     Class<?> cData, Class<?> iObj, Class<?> inObj, Class<?> rObj, boolean msgFlag) {
        this.params = params;
        this.cObj = cObj;
        this.mObj=mObj;
        this.cData = cData;
        this.iObj = iObj;
        this.inObj=inObj;
        this.rObj = rObj;
        this.msgFlag=msgFlag;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Class<?> getcObj() {
        return cObj;
    }

    public void setcObj(Class<?> cObj) {
        this.cObj = cObj;
    }

    public Class<?> getcData() {
        return cData;
    }

    public void setcData(Class<?> cData) {
        this.cData = cData;
    }

    public Class<?> getiObj() {
        return iObj;
    }

    public void setiObj(Class<?> iObj) {
        this.iObj = iObj;
    }

    public Class<?> getrObj() {
        return rObj;
    }

    public void setrObj(Class<?> rObj) {
        this.rObj = rObj;
    }

    public Class<?> getmObj() {
        return mObj;
    }

    public void setmObj(Class<?> mObj) {
        this.mObj = mObj;
    }

    public Class<?> getInObj() {
        return inObj;
    }

    public void setInObj(Class<?> inObj) {
        this.inObj = inObj;
    }

    public boolean isMsgFlag() {
        return msgFlag;
    }

    public void setMsgFlag(boolean msgFlag) {
        this.msgFlag = msgFlag;
    }
}
