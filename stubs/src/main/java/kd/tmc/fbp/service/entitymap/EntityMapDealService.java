/*
 * Stand-in for the treasury framework's entity-mapping service (kd.tmc.fbp, not available here):
 * extension fields are configured in the store as entity fbp_entitymap (srcentity, targetentity,
 * bizrange, fields as a comma list).
 */
package kd.tmc.fbp.service.entitymap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EntityMapDealService {

    /** A new mutable list of the configured extension fields, empty when none. */
    public List<String> getExtSelectorProp(String srcEntity, String targetEntity, String bizRange, boolean isSelector) {
        List<String> fields = new ArrayList<>();
        QFilter filter = new QFilter("srcentity", "=", srcEntity).and(new QFilter("targetentity", "=", targetEntity))
                .and(new QFilter("bizrange", "=", bizRange));
        for (DynamicObject map : DataStore.find("fbp_entitymap", filter.toArray())) {
            fields.addAll(Arrays.asList(map.getString("fields").split(",")));
        }
        return fields;
    }
}
