/*
 * Stand-in for BigDecimalUtils of the outside utility library cl.jm.utils, which no registry
 * serves: only the members that BHStats calls.
 */
package cl.jm.utils.number;

import java.math.BigDecimal;
import java.math.MathContext;

public class BigDecimalUtils {

    /**
     * Arithmetic mean rounded to mathContext; zero for an empty array.
     */
    public static BigDecimal mean(Long[] values, MathContext mathContext) {
        if (values.length == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Long value : values) {
            sum = sum.add(BigDecimal.valueOf(value));
        }
        return sum.divide(BigDecimal.valueOf(values.length), mathContext);
    }
}
