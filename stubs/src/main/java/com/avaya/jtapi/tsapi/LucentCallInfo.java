// Stand-in for the telephony server's JTAPI client (the server is a host that is not rebuilt): only what AvayaCallServer calls.
package com.avaya.jtapi.tsapi;

public interface LucentCallInfo {

    UserToUserInfo getUserToUserInfo();
}
