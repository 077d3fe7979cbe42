/*
 * Returns a new anonymous template on every call, built the same way whatever relation is passed
 * in.
 */
package kd.fi.ar.mservice.verify;

import kd.fi.arapcommon.service.AbstractVerifyTemplate;

/**
 * 按核销关系取核销模板；各关系的反核销都按通用模板删除记录并恢复单据核销状态
 */
public class VerifyServiceFactory {

    public static AbstractVerifyTemplate getService(String verifyRelation) {
        return new AbstractVerifyTemplate() {
        };
    }
}
