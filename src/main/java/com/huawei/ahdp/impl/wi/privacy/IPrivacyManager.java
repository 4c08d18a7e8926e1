/*
 * Empty interface with no members, usable only as a type marker.
 */
package com.huawei.ahdp.impl.wi.privacy;

public interface IPrivacyManager {
}
