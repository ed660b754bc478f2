/*
 * Callbacks an auth dialog fires on submit or cancel, passing itself.
 */
package com.garsadex.activity.delegate;

public interface BaseAuthEvent {
    void onSubmit(BaseAuthView view);
    void onCancel(BaseAuthView view);
}
