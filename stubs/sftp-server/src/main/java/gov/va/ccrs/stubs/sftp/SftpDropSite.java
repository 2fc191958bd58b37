/*
 * Stand-in for the CCRA SFTP drop site: an SFTP server on 127.0.0.1 (Apache MINA SSHD) serving one
 * folder to one user and password. Its generated host key is kept beside the folder in
 * <folder>.hostkey.
 * Usage: SftpDropSite <port> <folder> <user> <password>
 */
package gov.va.ccrs.stubs.sftp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpDropSite {

	public static void main(String[] args) throws Exception {
		SshServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
		System.out.println("SFTP drop site serving " + Paths.get(args[1]).toAbsolutePath() + " on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	/** Starts the server; port 0 takes a free port, which getPort() then returns. */
	public static SshServer start(int port, Path folder, String user, String password) throws IOException {
		Path root = folder.toAbsolutePath();
		Files.createDirectories(root);
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling(root.getFileName() + ".hostkey")));
		server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		server.setPublickeyAuthenticator(null);
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		return server;
	}
}
