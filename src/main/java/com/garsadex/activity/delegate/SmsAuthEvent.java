/*
 * Adds an SMS resend request to the submit and cancel callbacks.
 */
package com.garsadex.activity.delegate;

public interface SmsAuthEvent extends BaseAuthEvent {
    void onRegetSms(SmsAuthView view);
}
