/*
 * Mutable pair of start and end BigIntegers held in public fields; the no-argument constructor
 * leaves both null.
 */
package unnamed;

import java.math.BigInteger;

public class BigIntegerRange implements Lifecycle {

    public BigIntegerRange() {
    }

    public BigIntegerRange(final BigInteger start, final BigInteger end) {
        this();

        this.start = start;
        this.end = end;
    }

    public BigInteger start;
    public BigInteger end;
}
