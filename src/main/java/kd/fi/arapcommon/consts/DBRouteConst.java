/*
 * Holds one shared DBRoute constant built with the route key ar.
 */
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {

    public static final DBRoute AR = new DBRoute("ar");
}
