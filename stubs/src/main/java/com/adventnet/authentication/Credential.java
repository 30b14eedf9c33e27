// Stand-in for the maker's login framework (not here): the logged-in user as the login filter knows it.
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.List;

public class Credential implements Serializable {

    private final Long userId;
    private final Long accountId;
    private final String loginName;
    private final List<String> roles;

    public Credential(Long userId, Long accountId, String loginName, List<String> roles) {
        this.userId = userId;
        this.accountId = accountId;
        this.loginName = loginName;
        this.roles = roles;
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

    public List<String> getRoles() {
        return roles;
    }
}
