/*
 * Callback that receives a finished task's result as an untyped Object.
 */
package com.garsadex.emm;

public interface OnTaskFinishListener
{
    public void onTaskFinish(Object result);
}
