/*
 * Stand-in for the host platform's save service: writes the bills to the in-memory store and
 * gives new bills and entry rows their ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DataStore.put(bill);
        }
        return dataEntities;
    }
}
