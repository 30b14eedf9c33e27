// Stand-in for the telephony server's JTAPI client (the server is a host that is not rebuilt): only what AvayaCallServer calls.
package com.avaya.jtapi.tsapi;

import javax.telephony.Call;
import javax.telephony.Connection;

public interface LucentCall extends Call {

    Connection[] connect(LucentTerminal terminal, LucentAddress address, String dialedDigits, boolean priorityCall,
            UserToUserInfo userInfo) throws Exception;
}
