package com.example.service;

/**
 * 好友，仅作为 PjsAppObserver.notifyBuddyState 的参数类型
 */
public class MyBuddy
{
}
