// Stand-in for the NTLM sign-in service's principal (the service is not rebuilt): the signed-in user and domain.
package jespa.security;

import java.io.Serializable;
import java.security.Principal;

public class SecurityPrincipal implements Principal, Serializable {

    private final String domain;
    private final String username;

    public SecurityPrincipal(String domain, String username) {
        this.domain = domain;
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return domain == null || domain.isEmpty() ? username : domain + "\\" + username;
    }
}
