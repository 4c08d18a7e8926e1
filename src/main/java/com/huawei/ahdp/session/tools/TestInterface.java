package com.huawei.ahdp.session.tools;

/**
 * Test hook of a session window, handed to VmService and read through IVmService code 12.
 */
public interface TestInterface {
    String getTestValue(int key);

    String getCursorMode();
}
