// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony.callcontrol;

import javax.telephony.TerminalConnection;

public interface CallControlTerminalConnection extends TerminalConnection {

    int RINGING = 0x60;

    int TALKING = 0x61;

    int DROPPED = 0x66;

    int getCallControlState();
}
