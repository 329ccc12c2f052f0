package com.umeng.socialize.bean;

/** Plain stand-in for the umeng share SDK's platforms, written for this project (not served): the ones the code names. */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE
}
