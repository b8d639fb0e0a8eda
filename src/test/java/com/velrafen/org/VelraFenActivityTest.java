/*
 * Each test writes /system/etc/hosts, launches the activity under Robolectric and waits through
 * Launch.screen for WORKER and the main looper before checking the file's bytes, its permissions
 * and the status text on the screen. All tests share that one path, so each one rewrites or
 * deletes it first.
 */
package com.velrafen.org;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VelraFenActivityTest {
	/**
	 * The path is absolute, so the tests touch the machine's own filesystem and need the right to
	 * create /system/etc.
	 */
	private static final Path HOSTS = Path.of("/system/etc/hosts");

	private static String launch() throws Exception {
		return Launch.screen(Robolectric.setupActivity(VelraFenActivity.class));
	}

	private static String mode(Path path) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
	}

	/**
	 * Returns the exact bytes written, for byte-for-byte comparison later.
	 */
	private static byte[] hosts(String content) throws Exception {
		Files.createDirectories(HOSTS.getParent());
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		Files.write(HOSTS, bytes);
		return bytes;
	}

	@Test
	public void dropsTheDomainsLinesOffTheMainThreadAndLeavesNothingWritable() throws Exception {
		byte[] before = hosts("127.0.0.1 localhost\n1.2.3.4 s.click.taobao.com\n::1 ip6-localhost\n5.6.7.8 s.click.taobao.com x\n");
		// A task that blocks on this future keeps WORKER busy, so the read just after launch shows
		// whether the file was edited on the main thread.
		CompletableFuture<Void> suAsks = new CompletableFuture<>();
		VelraFenActivity.WORKER.execute(suAsks::join);
		VelraFenActivity activity = Robolectric.setupActivity(VelraFenActivity.class);
		byte[] whileSuAsks = Files.readAllBytes(HOSTS);
		// Completing the future releases the blocking task, so the activity's queued work can
		// finish before Launch.screen waits on WORKER.
		suAsks.complete(null);
		assertArrayEquals(before, whileSuAsks);
		String screen = Launch.screen(activity);
		// Both lines with the domain are gone, including the one with an extra trailing field.
		assertEquals("127.0.0.1 localhost\n::1 ip6-localhost\n", Files.readString(HOSTS));
		assertEquals("rw-r--r--", mode(HOSTS));
		assertEquals("rw-r--r--", mode(Path.of(activity.getPackageCodePath())));
		assertTrue(screen, screen.contains("补丁写入完毕"));
	}

	@Test
	public void leavesAFileWithoutTheDomainUnchanged() throws Exception {
		byte[] before = hosts("127.0.0.1 localhost\n::1 ip6-localhost");
		String screen = launch();
		assertArrayEquals(before, Files.readAllBytes(HOSTS));
		assertTrue(screen, screen.contains("检测完毕"));
	}

	@Test
	public void reportsFailureAndRestoresModeWhenTheFileIsMissingOrUnreadable() throws Exception {
		Files.deleteIfExists(HOSTS);
		String screen = launch();
		assertTrue(screen, screen.contains("运行失败"));
		// A directory at the path cannot be read as the file, and the mode check shows the
		// permissions are reset even when the run fails.
		Files.createDirectories(HOSTS);
		try {
			screen = launch();
			assertTrue(screen, screen.contains("运行失败"));
			assertEquals("rw-r--r--", mode(HOSTS));
		} finally {
			Files.delete(HOSTS);
		}
	}

	@Test
	public void rootCommandRunsThroughSu() throws Exception {
		// Deleting the temp file leaves a free name that only the touch run through su can
		// recreate.
		File made = File.createTempFile("root", null);
		assertTrue(made.delete());
		assertTrue(VelraFenActivity.RootCommand("touch " + made));
		assertTrue(made.delete());
	}
}
