/*
 * Tests ConfigRuleDispatcher.buildConfigBytes, which turns a config JSON (SSID, password, product
 * UUID, config type, optional MAC) into a CRLF-separated text rule. The rule is a timing line
 * followed by one line per frame in the form group:port,mode,value. The tests check the timing
 * line and first frame for each type, how non-ASCII bytes are encoded, which types yield no rule,
 * and the length, CRC and index frames of type 1112.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigRuleDispatcherTest {

    /** The rule for one config type, from the JSON RuleConfigTask builds. */
    private static String rule(int type, String ssid, String pass, String mac) throws Exception {
        // pro_uuid is fixed; across tests only the type, the credentials and the MAC vary.
        JSONObject json = new JSONObject().put("ssid", ssid).put("pass", pass).put("pro_uuid", "PU0001")
                .put("config_type", type);
        if (mac != null) {
            json.put("mac_id", mac);
        }
        byte[] bytes = ConfigRuleDispatcher.buildConfigBytes(json.toString());
        // A null result marks a type with no rule or input the dispatcher rejects; otherwise the
        // rule bytes are decoded as UTF-8.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void eachConfigTypeHasItsTimingAndChannel() throws Exception {
        String broadcast = "T1=1,T2=1,T3=1,LocalPort=25000,Count=3";
        // type, timing line, first frame (multicast group in hex : port, mode, value)
        String[][] rules = {
                {"1002", "T1=1,T2=20,T3=50,LocalPort=10000,Count=3", "ef760000:10000,a,20"},
                {"1101", "T1=1,T2=2,T3=5,LocalPort=8080,Count=3", "e50a0001:8080,a,40"},
                {"1102", "T1=10,T2=5,T3=20,LocalPort=10000,Count=3", "ef760000:28100,a,320"},
                {"1103", "T1=10,T2=10,T3=10,LocalPort=25001,Count=3", "e4040506:12345,0,20"},
                {"1104", broadcast, "ef650101:38000,0,1"},
                {"1105", broadcast, "ef650101:38000,0,1"},
                {"1106", broadcast, "ef760100:28100,0,1"},
                {"1107", broadcast, "ef760100:28100,0,1"},
                {"1109", broadcast, "ef650101:38000,0,1"},
                {"1112", "T1=5,T2=5,T3=5,LocalPort=27101,Count=3", "ffffffff:8001,a,1"},
        };
        for (String[] expected : rules) {
            // A MAC is given for every type so that the types needing one, such as 1105, also
            // produce a rule.
            String[] lines = rule(Integer.parseInt(expected[0]), "home", "pass1234", "AABBCCDDEEFF").split("\r\n");
            assertArrayEquals(expected[0], Arrays.copyOfRange(expected, 1, 3), Arrays.copyOfRange(lines, 0, 2));
        }
    }

    @Test
    public void nonAsciiBytesGoOutAsOctetsUpTo255() throws Exception {
        // "é" is c3 a9 in UTF-8
        assertTrue(rule(1101, "é", "pass1234", null).contains("e50102c3:8080,0,40\r\n")); // 229.1.2.195
        assertTrue(rule(1002, "é", "pass1234", null).contains("ef7ec3a9:10000,0,21\r\n")); // 239.126.195.169
    }

    @Test
    public void typesWithoutARuleGiveNothing() throws Exception {
        assertNull(rule(1108, "home", "pass1234", null));
        assertNull(rule(1111, "home", "pass1234", null));
        assertNull(rule(1105, "home", "pass1234", null)); // no mac to encrypt
        assertNull(rule(1110, "home", "pass1234", null)); // needs a versioned wifi object
        assertNull(rule(1103, "home", new String(new char[65]).replace('\0', 'p'), null)); // password over 64
    }

    @Test
    public void keyFramesCarryLengthsAndCrc8() throws Exception {
        String[] lines = rule(1112, "ab", "1234", null).split("\r\n");
        int[] values = new int[lines.length - 1];
        for (int i = 1; i < lines.length; i++) {
            // Every frame of this type shares the address and mode; only the value after the last
            // comma changes.
            assertEquals("ffffffff:8001,a", lines[i].substring(0, lines[i].lastIndexOf(',')));
            values[i - 1] = Integer.parseInt(lines[i].substring(lines[i].lastIndexOf(',') + 1));
        }
        // 30 x prefix 1..4, 7 x ssid frames, 3 x password-length frames, 3 x data frames
        assertEquals(120 + 7 * 4 + 3 * 4 + 3 * 9, values.length);
        assertArrayEquals(new int[]{1, 2, 3, 4}, Arrays.copyOfRange(values, 116, 120));
        // data length 5 (+0x80), CRC-8 of "ab" = 0x47
        assertArrayEquals(new int[]{0x08, 0x15, 0x24, 0x37}, Arrays.copyOfRange(values, 120, 124));
        // password length 4, CRC-8 of {4} = 0x61
        assertArrayEquals(new int[]{0x40, 0x54, 0x66, 0x71}, Arrays.copyOfRange(values, 148, 152));
        // chunk 0 "1234" and chunk 1 the sum byte 0xca, each led by its CRC-8 (7 bits) and index
        assertArrayEquals(new int[]{0xf1, 0x80, 0x131, 0x132, 0x133, 0x134, 0xf0, 0x81, 0x1ca},
                Arrays.copyOfRange(values, 160, 169));
    }
}
