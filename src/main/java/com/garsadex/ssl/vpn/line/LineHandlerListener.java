/*
 * Callback pair through which LineHandler reports a chosen https origin, or a negative error code
 * when no line can be chosen.
 */
package com.garsadex.ssl.vpn.line;

import java.net.UnknownHostException;

public interface LineHandlerListener {

    /**
     * callback listener interface.
     */
    public void selectLineSuccess(String addr) throws UnknownHostException;

    public void selectLineError(int error);
}
