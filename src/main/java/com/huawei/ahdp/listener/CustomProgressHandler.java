/*
 * Progress-dialog cancel listener that deliberately ignores every cancellation.
 */
package com.huawei.ahdp.listener;

import com.huawei.ahdp.utils.CustomProgressDialog;

public class CustomProgressHandler implements CustomProgressDialog.CustomProgressListener
{
    @Override
    public final void onCustomProgressCancel()
    {
        //Do nothing.
    }
}
