// Stand-in for the Windows logon that Waffle's Spring module does (Windows sign-in can not run
// here): the users, passwords and groups come from a plain text file.
package waffle.spring.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import waffle.servlet.WindowsPrincipal;

/**
 * The users file: one user a line as {@code user:password:group1,group2}; blank lines and lines
 * starting with # are skipped. The file is read on every logon.
 */
public class UsersFile {

    private final String path;

    public UsersFile(String path) {
        this.path = path;
    }

    /**
     * Returns the WindowsPrincipal of the user, or null when the user is not listed, the password
     * differs or no file is set.
     */
    public WindowsPrincipal logon(String user, String password) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            for (String line : Files.readAllLines(Path.of(path), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split(":", 3);
                if (fields.length >= 2 && fields[0].trim().equals(user) && fields[1].equals(password)) {
                    String[] groups = fields.length == 3 && !fields[2].isBlank() ? fields[2].split(",") : new String[0];
                    return new WindowsPrincipal(new StandInIdentity(user, groups));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Users file can not be read: " + path, e);
        }
        return null;
    }

    /**
     * User name and password of a Basic Authorization header, or null for any other header.
     */
    public static String[] basicCredentials(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }
}
