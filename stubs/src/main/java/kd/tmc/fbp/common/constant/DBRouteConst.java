/*
 * Stand-in for the treasury framework's database routes (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TMC = new DBRoute("tmc");
}
