// Stand-in for the maker's login framework (not here): the logged-in user as the login filter knows it.
package com.adventnet.authentication;

import java.io.Serializable;

public class Credential implements Serializable {

    private final Long userId;
    private final Long accountId;
    private final String loginName;

    public Credential(Long userId, Long accountId, String loginName) {
        this.userId = userId;
        this.accountId = accountId;
        this.loginName = loginName;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }
}
