// Stand-in for a Windows logon identity (waffle.windows.auth.impl.WindowsIdentityImpl, which needs
// Windows): a user and its groups as the users file lists them.
package waffle.spring.standin;

import java.nio.charset.StandardCharsets;

import waffle.windows.auth.IWindowsAccount;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;

/**
 * A user identity whose fully qualified name is the user name and whose groups are named as given.
 * The SID is made from the name.
 */
public class StandInIdentity implements IWindowsIdentity {

    private final String fqn;

    private final IWindowsAccount[] groups;

    public StandInIdentity(String fqn, String[] groupNames) {
        this.fqn = fqn;
        this.groups = new IWindowsAccount[groupNames.length];
        for (int i = 0; i < groupNames.length; i++) {
            groups[i] = new Account(groupNames[i].trim());
        }
    }

    private static String sidOf(String name) {
        return "S-1-5-21-" + Integer.toUnsignedString(name.hashCode());
    }

    @Override
    public String getSidString() {
        return sidOf(fqn);
    }

    @Override
    public byte[] getSid() {
        return getSidString().getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String getFqn() {
        return fqn;
    }

    @Override
    public IWindowsAccount[] getGroups() {
        return groups.clone();
    }

    @Override
    public IWindowsImpersonationContext impersonate() {
        return () -> { };
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isGuest() {
        return false;
    }

    /** A group as a Windows account. */
    private static final class Account implements IWindowsAccount {

        private final String name;

        Account(String name) {
            this.name = name;
        }

        @Override
        public String getSidString() {
            return sidOf(name);
        }

        @Override
        public String getFqn() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDomain() {
            return "";
        }
    }
}
