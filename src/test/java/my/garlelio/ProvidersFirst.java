package my.garlelio;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Loads the JVM's file-system providers before any Robolectric sandbox starts. sshd-sftp (the SFTP
 * test server) registers one whose loading fails from inside a sandbox, where Robolectric's first
 * start looks the providers up to copy its native-runtime assets out of its jar.
 */
public class ProvidersFirst extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		FileSystemProvider.installedProviders();
	}
}
