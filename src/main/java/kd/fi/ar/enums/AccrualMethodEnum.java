package kd.fi.ar.enums;

/**
 * 坏账计提方法，以枚举名存于计提方案
 */
public enum AccrualMethodEnum {
    /** 账龄分析法 */
    acctAgeAnalysis
}
