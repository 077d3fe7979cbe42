/*
 * Stand-in for the host platform's direct SQL access. It runs the one statement form the module
 * sends, "update t_<entity> set FCOL = ?, ... where FID in (ids)", on the in-memory store: the
 * table t_x is entity x and column fcol is field col.
 */
package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class DB {

    private static final Pattern UPDATE = Pattern.compile(
            "(?is)\\s*update\\s+t_(\\w+)\\s+set\\s+(.+?)\\s+where\\s+fid\\s+in\\s*\\(([^)]*)\\)\\s*;?\\s*");

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("stand-in runs only update ... where FID in (...): " + sql);
        }
        String[] sets = m.group(2).split(",");
        for (String id : m.group(3).split(",")) {
            DynamicObject bill = DataStore.find(m.group(1).toLowerCase(), id.trim());
            if (bill == null) {
                continue;
            }
            int param = 0;
            for (String set : sets) {
                String column = set.split("=")[0].trim().toLowerCase();
                bill.set(column.substring(1), params[param++]);
            }
        }
        return true;
    }
}
