// Stand-in for the JTAPI interfaces (no Maven package serves them): only what AvayaCallServer calls.
package javax.telephony;

public interface JtapiPeer {

    String[] getServices();

    /** Connects to the service that providerString names ("service;loginID=..;passwd=.."). */
    Provider getProvider(String providerString) throws PlatformException;
}
