/*
 * Stand-in for the treasury framework's constants (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
