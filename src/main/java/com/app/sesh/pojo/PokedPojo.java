/*
 * Holds an enabled flag, a countdown length and a qbid, and offers a static factory that fills all
 * three in one call.
 */
package com.app.sesh.pojo;

public class PokedPojo {
    private boolean isEnable;
    private int countDownTime;
    private int qbid;

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public int getCountDownTime() {
        return countDownTime;
    }

    public void setCountDownTime(int countDownTime) {
        this.countDownTime = countDownTime;
    }

    public int getQbid() {
        return qbid;
    }

    public void setQbid(int qbid) {
        this.qbid = qbid;
    }

    /**
     * Sets the countdown to 30 on every call, so only the flag and the id come from the caller.
     */
    public static PokedPojo getEnablePoked(boolean isEnable , int qbId){
        PokedPojo pokedPojo = new PokedPojo();
        pokedPojo.setEnable(isEnable);
        pokedPojo.setCountDownTime(30);
        pokedPojo.setQbid(qbId);
        return pokedPojo;
    }
}
