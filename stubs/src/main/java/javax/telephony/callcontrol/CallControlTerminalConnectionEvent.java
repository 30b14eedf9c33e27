// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony.callcontrol;

import javax.telephony.Address;
import javax.telephony.TerminalConnectionEvent;

public interface CallControlTerminalConnectionEvent extends TerminalConnectionEvent {

    Address getCallingAddress();

    Address getCalledAddress();
}
