package com.umeng.comm.core.beans;

/** Plain stand-in for the umeng community SDK's user, written for this project (not served). */
public class CommUser {
    public String id;
    public String name;
    public String iconUrl;
}
