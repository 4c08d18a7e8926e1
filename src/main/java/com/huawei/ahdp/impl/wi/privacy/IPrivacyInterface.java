/*
 * Empty interface implemented by PrivacyInterface; callers gain no methods through it.
 */
package com.huawei.ahdp.impl.wi.privacy;

public interface IPrivacyInterface {
}
