/*
 * Callback that receives a random code as bytes, and defines one key string.
 */
package com.garsadex.ssl.vpn;

public interface IVpnRandCodeDelegate {
	
	String SET_RND_CODE_STR  = "NamePasswordAuth.svpn_rand_code";
	
	void vpnRndCodeCallback(byte[] rnd_code);

}
