// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony.callcontrol;

import javax.telephony.Address;
import javax.telephony.ConnectionEvent;
import javax.telephony.Terminal;

public interface CallControlConnectionEvent extends ConnectionEvent {

    Address getCallingAddress();

    Address getCalledAddress();

    Terminal getCallingTerminal();
}
