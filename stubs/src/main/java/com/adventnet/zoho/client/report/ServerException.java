// Stand-in for the reports service client (not here): an error that the reports server answered.
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
