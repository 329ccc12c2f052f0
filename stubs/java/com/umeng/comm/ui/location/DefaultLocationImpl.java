package com.umeng.comm.ui.location;

/** Plain stand-in for the umeng community SDK's default location provider, written for this project (not served); empty. */
public class DefaultLocationImpl {
}
