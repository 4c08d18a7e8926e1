/*
 * An unchecked exception type that adds nothing to RuntimeException.
 */
package com.huawei.ahdp.session.exception;

public class VmServiceNullPointException extends RuntimeException {

}
