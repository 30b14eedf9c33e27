// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony;

public class JtapiPeerUnavailableException extends Exception {

    public JtapiPeerUnavailableException(String message) {
        super(message);
    }
}
