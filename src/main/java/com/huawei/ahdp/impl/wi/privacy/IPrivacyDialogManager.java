/*
 * Empty interface implemented by PrivacyDialogManager; it declares no methods or constants.
 */
package com.huawei.ahdp.impl.wi.privacy;

public interface IPrivacyDialogManager {
}
