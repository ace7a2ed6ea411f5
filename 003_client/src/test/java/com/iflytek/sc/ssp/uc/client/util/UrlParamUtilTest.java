package com.iflytek.sc.ssp.uc.client.util;

public class UrlParamUtilTest extends UrlParamUtilCases {
}
