package com.iflytek.sc.ssp.uc.client.filter;

public class Saml11FilterChainProxyTest extends Saml11FilterChainProxyCases {
}
