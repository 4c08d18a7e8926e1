/*
 * Empty interface implemented by PrivacyDataManager; it declares no members at all.
 */
package com.huawei.ahdp.impl.wi.privacy;

public interface IPrivacyDataManager {
}
