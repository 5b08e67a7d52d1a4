/*
 * Checks how ConfigApplicationInfo reads the update server list and the write-update switch from
 * properties. Each call to info() builds a fresh instance over the same Properties, so a setting
 * made between calls is seen by the next call.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import org.junit.Test;
import stubs.LoaderHost;

public class ConfigApplicationInfoTest {
    private final Properties properties = new Properties();

    @Test
    public void updateServersAreSplitOnCommasWithTheDefaultsWithoutThem() {
        // With no updateserver setting, eight default servers are returned. A set value is split
        // on commas.
        assertEquals(8, info().getUpdateServers().length);
        properties.setProperty("updateserver", "127.0.0.1:7777,localhost");
        assertArrayEquals(new String[] { "127.0.0.1:7777", "localhost" }, info().getUpdateServers());
    }

    @Test
    public void writeUpdateIsOnUnlessSetOtherwise() {
        assertTrue(info().isWriteUpdateEnabled());
        // The value is read without regard to case, so "TRUE" gives true and "no" gives false.
        properties.setProperty("writeupdate", "TRUE");
        assertTrue(info().isWriteUpdateEnabled());
        properties.setProperty("writeupdate", "no");
        assertFalse(info().isWriteUpdateEnabled());
    }

    private ConfigApplicationInfo info() {
        return new ConfigApplicationInfo(new LoaderHost.PropertiesConfiguration(properties));
    }
}
