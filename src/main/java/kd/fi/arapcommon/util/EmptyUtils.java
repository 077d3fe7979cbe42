/*
 * One emptiness test for any value: a DataSet uses its own isEmpty, and everything else goes to
 * ObjectUtils.isEmpty.
 */
package kd.fi.arapcommon.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 判空工具：null、空字符串、空集合、空Map、空数组与空数据集都算空
 */
public class EmptyUtils {

    public static boolean isEmpty(Object obj) {
        return obj instanceof DataSet ? ((DataSet) obj).isEmpty() : ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
