// Stand-in for the maker's login framework (not here): a password that the password rule refuses.
package com.adventnet.authentication;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
