// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony;

public interface TerminalConnectionEvent extends CallEvent {
}
