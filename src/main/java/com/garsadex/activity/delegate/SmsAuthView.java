/*
 * Extends the dialog view with a resend timeout setter and a resend enable switch.
 */
package com.garsadex.activity.delegate;

public interface SmsAuthView extends BaseAuthView {
    void setRegetTimeout(int timeout);
    void setRegetEnabled(boolean fEnable);
}
