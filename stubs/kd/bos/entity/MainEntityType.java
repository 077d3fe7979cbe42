/*
 * Stand-in for the host platform's entity metadata: the entity name, and the type of a property
 * as the stored bills of that entity show it (a date value makes a DateProp).
 */
package kd.bos.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.DataStore;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Null when no stored bill of the entity holds the property. */
    public DynamicProperty findProperty(String property) {
        for (DynamicObject bill : DataStore.rows(name)) {
            if (bill.containsProperty(property)) {
                return bill.get(property) instanceof Date ? new DateProp(property) : new DynamicProperty(property);
            }
        }
        return null;
    }
}
