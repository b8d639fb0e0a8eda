package com.velrafen.org;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VelraFenActivityTest {
	private static final Path HOSTS = Path.of("/system/etc/hosts");

	private static String launch() {
		VelraFenActivity activity = Robolectric.setupActivity(VelraFenActivity.class);
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	private static byte[] hosts(String content) throws Exception {
		Files.createDirectories(HOSTS.getParent());
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		Files.write(HOSTS, bytes);
		return bytes;
	}

	@Test
	public void dropsTheDomainsLinesAndRestoresMode() throws Exception {
		hosts("127.0.0.1 localhost\n1.2.3.4 s.click.taobao.com\n::1 ip6-localhost\n5.6.7.8 s.click.taobao.com x\n");
		String screen = launch();
		assertEquals("127.0.0.1 localhost\r\n::1 ip6-localhost\r\n", Files.readString(HOSTS));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(HOSTS)));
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
	public void reportsFailureWithoutTheFile() throws Exception {
		Files.deleteIfExists(HOSTS);
		String screen = launch();
		assertTrue(screen, screen.contains("运行失败"));
	}

	@Test
	public void rootCommandRunsThroughSu() throws Exception {
		File made = File.createTempFile("root", null);
		assertTrue(made.delete());
		assertTrue(VelraFenActivity.RootCommand("touch " + made));
		assertTrue(made.delete());
	}
}
