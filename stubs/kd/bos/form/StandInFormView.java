/*
 * Stand-in for the host platform's form view as the host builds it: shows one bill through a data
 * model over that DynamicObject, keeps a page cache and records each operation invoked on it.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class StandInFormView implements IFormView {

    private final DynamicObject bill;
    private final FormShowParameter parameter;
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> invokedOperations = new ArrayList<>();

    public StandInFormView(DynamicObject bill, FormShowParameter parameter) {
        this.bill = bill;
        this.parameter = parameter;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            public Object getValue(String key) {
                return bill.get(key);
            }

            public void setValue(String key, Object value) {
                bill.set(key, value);
            }

            // Picks the first collection whose row at that position already holds the field, else
            // "entry"; the platform takes a field's entry from metadata.
            public void setValue(String key, Object value, int row) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
                for (Object v : bill.getValues().values()) {
                    if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).size() > row
                            && ((DynamicObjectCollection) v).get(row).containsProperty(key)) {
                        rows = (DynamicObjectCollection) v;
                        break;
                    }
                }
                rows.get(row).set(key, value);
            }

            public MainEntityType getDataEntityType() {
                return bill.getDataEntityType();
            }
        };
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void invokeOperation(String operationKey) {
        // Only records the key; no operation runs.
        invokedOperations.add(operationKey);
    }
}
