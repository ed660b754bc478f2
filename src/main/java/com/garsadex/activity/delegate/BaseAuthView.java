/*
 * Operations a listener uses to read and adjust an auth dialog.
 */
package com.garsadex.activity.delegate;

public interface BaseAuthView {
    void setTips(String text);
    String getAuthCode();
    void setCancelCaption(String text);
    void hideKeyboard();
}
