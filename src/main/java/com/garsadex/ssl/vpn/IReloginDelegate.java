package com.garsadex.ssl.vpn;

/**
 * Set through IGarsadexAuth.setReloginDelegate; the implementer picks how to log in again.
 */
public interface IReloginDelegate {
    /** 
     *        请求重新登录,请根据实际业务，选择重新登录的方式
     */
    void onRequestRelogin();
}
