/*
 * Callback interface with one method that receives a certificate password check error string.
 */
package com.garsadex.ssl.vpn;

public interface ICertCheckDelegate {

    void vpnCertPasswordkCheck(String passwordCheckErr);

}
