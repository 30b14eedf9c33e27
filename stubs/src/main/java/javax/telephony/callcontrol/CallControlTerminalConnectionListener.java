// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony.callcontrol;

import javax.telephony.CallListener;

/** The events the provider hands on: a call ringing at or dropped from a terminal, and an outgoing call alerting. */
public interface CallControlTerminalConnectionListener extends CallListener {

    void terminalConnectionRinging(CallControlTerminalConnectionEvent event);

    void terminalConnectionDropped(CallControlTerminalConnectionEvent event);

    void connectionAlerting(CallControlConnectionEvent event);
}
