package com.drateto.chat;

/**
 * 构建配置 - 包含支付宝支付配置
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.drateto.chat";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 19;
    
    // 支付宝支付配置
    public static final String ALIPAY_ORDER_CREATE_PATH = "/payments/orders/alipay-app";
    public static final String ALIPAY_ORDER_STATUS_PATH = "/payments/orders";
}
