/*
 * Checks that PrivilegeData.fromJson reads the order-page URLs under either url/halfScreenUrl or
 * fullScreen/halfScreen. It also checks the status and expiry fields, an empty object and null
 * input.
 */
package privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivilegeDataTest {

    @Test
    public void readsBothNamingsOfTheOrderPages() throws Exception {
        PrivilegeData data = PrivilegeData.fromJson(new JSONObject(
                "{\"vipType\":1,\"vipExpire\":1700000000,\"expireDate\":\"2023-11-14\",\"url\":\"F\",\"halfScreenUrl\":\"H\"}"));
        assertEquals(1, data.getStatus());
        assertEquals(1700000000L, data.getExpireTime());
        assertEquals("2023-11-14", data.getExpireDate());
        assertEquals("F", data.getFullScreenOrderUrl());
        assertEquals("H", data.getHalfScreenOrderUrl());

        // This object has no vipType, so the status falls back to 0.
        PrivilegeData other = PrivilegeData.fromJson(new JSONObject("{\"fullScreen\":\"F2\",\"halfScreen\":\"H2\"}"));
        assertEquals(0, other.getStatus());
        assertEquals("F2", other.getFullScreenOrderUrl());
        assertEquals("H2", other.getHalfScreenOrderUrl());

        PrivilegeData none = PrivilegeData.fromJson(new JSONObject("{}"));
        // Missing URLs come back as empty strings, not null.
        assertEquals("", none.getFullScreenOrderUrl());
        assertEquals("", none.getHalfScreenOrderUrl());
        // A null JSON object gives no data object at all.
        assertNull(PrivilegeData.fromJson(null));
    }
}
