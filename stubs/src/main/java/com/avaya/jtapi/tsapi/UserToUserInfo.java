// Stand-in for the telephony server's JTAPI client (the server is a host that is not rebuilt): only what AvayaCallServer calls.
package com.avaya.jtapi.tsapi;

public class UserToUserInfo {

    private final String value;

    public UserToUserInfo(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }
}
