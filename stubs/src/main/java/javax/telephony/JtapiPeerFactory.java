// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony;

/** Loads the peer class by name; null names the setting "javax.telephony.peer" (default DefaultJtapiPeer). */
public final class JtapiPeerFactory {

    private JtapiPeerFactory() {
    }

    public static JtapiPeer getJtapiPeer(String className) throws JtapiPeerUnavailableException {
        String name = className != null ? className : System.getProperty("javax.telephony.peer", "DefaultJtapiPeer");
        try {
            return (JtapiPeer) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new JtapiPeerUnavailableException(name + ": " + e);
        }
    }
}
