/*
 * Stand-in for the host platform's form data model: the values of the bill a form shows.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    /** Sets a field of the entry row at the given position. */
    void setValue(String key, Object value, int row);

    MainEntityType getDataEntityType();
}
