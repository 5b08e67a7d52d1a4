/*
 * Checks that IpAddress turns literals into bytes, resolves names, prints IPv6 addresses and fails
 * on unknown names.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.UnknownHostException;
import org.junit.Test;

public class IpAddressTest {
    @Test
    public void numericAddressNeedsNoLookupAndNamesResolve() throws Exception {
        assertArrayEquals(new byte[] { 127, 0, 0, 1 }, new IpAddress("127.0.0.1").getAddressBytes());
        assertTrue(new IpAddress("localhost").resolve().isLoopbackAddress());
        // Sixteen bytes print in full, uncompressed IPv6 form, with no "::" shortening.
        assertEquals("0:0:0:0:0:0:0:1", new IpAddress(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }).toString());
    }

    @Test(expected = UnknownHostException.class)
    public void unknownNameThrows() throws Exception {
        // Names under the reserved .invalid domain never resolve, so resolve must throw.
        new IpAddress("no-such-host.invalid").resolve();
    }
}
