// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony;

public interface Terminal {

    String getName();

    void addCallListener(CallListener listener);

    void removeCallListener(CallListener listener);

    CallListener[] getCallListeners();

    TerminalConnection[] getTerminalConnections() throws PlatformException;
}
