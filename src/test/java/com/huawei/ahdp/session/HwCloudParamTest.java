/*
 * Parses one launch string with every field set and checks each parsed field in turn.
 */
package com.huawei.ahdp.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HwCloudParamTest {

    @Test
    public void parseReadsTheLaunchStringFieldByField() {
        String url = "hwcloud://localhost/useGw=0&loginTicket=T1&clientAuth=1&vmIp=127.0.0.1&vmPort=8443"
                + "&vmName=desk-1&domain=corp&transactionId=tx9&sessionType=2&farmId=farm7"
                + "&gwIps=127.0.0.1|127.0.0.2&agentVersion=1.8.10000&machineSid=S-1&loginStatus=1";
        // The first argument is a separate address, while the launch string itself is kept whole
        // in url.
        HwCloudParam param = HwCloudParam.parse("https://127.0.0.1:1", url);

        assertEquals(0, param.useGw);
        assertEquals(1, param.clientAuth);
        assertEquals("desk-1", param.vmName);
        assertEquals("corp", param.domain);
        assertEquals("tx9", param.transactionId);
        assertEquals(2, param.sessionType);
        assertEquals("farm7", param.farmId);
        assertEquals("S-1", param.machineSid);
        // gwIps is split on the vertical bar into an array, keeping the order.
        assertArrayEquals(new String[] {"127.0.0.1", "127.0.0.2"}, param.gwIps);
        // The string has no field of this name, so onDemandVm is derived from the other fields
        // given here.
        assertTrue(param.onDemandVm);
        assertEquals(url, param.url);
    }
}
