/*
 * Stand-in for the treasury framework's entity-mapping factory (kd.tmc.fbp, not available here).
 */
package kd.tmc.fbp.service.entitymap;

public class EntityMapFactory {

    public static EntityMapDealService getDealService(String bizRange) {
        return new EntityMapDealService();
    }
}
