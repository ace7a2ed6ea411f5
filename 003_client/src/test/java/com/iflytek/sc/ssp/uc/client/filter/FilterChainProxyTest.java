package com.iflytek.sc.ssp.uc.client.filter;

public class FilterChainProxyTest extends FilterChainProxyCases {
}
