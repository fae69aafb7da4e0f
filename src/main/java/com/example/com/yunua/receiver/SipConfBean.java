package com.example.com.yunua.receiver;

/**
 * SIP 配置，由 MainConfiguration 持有
 */
public class SipConfBean
{
}
