package com.ixtevo.weride;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README "Start"): starts the server replacements on 127.0.0.1 with the app's address
 * settings pointing at them, then runs MainActivity under Robolectric ({@link Device}) and reads
 * commands from standard input, one a line, printing what the screen shows after each. A plain
 * main runs this class through JUnit so that Robolectric's runner gives it its sandbox; the name
 * keeps it out of the test run. Standard output carries only the launcher's answers: what the app
 * and the servers print goes to standard error, as an Android app's output goes to its log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextShadow.class)
public class Launcher {

	public static void main(String[] args) throws Exception {
		PrintStream out = screen();
		System.setOut(System.err);
		Servers servers = Servers.start();
		out.println("backend " + servers.backend.getBaseUrl() + ", chat " + servers.chat.getAddress());
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure f : result.getFailures()) {
			out.println("! launcher failed: " + f.getException());
			f.getException().printStackTrace(out);
		}
		servers.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		PrintStream out = screen();
		Device device = Device.start();
		out.print(device.output());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!device.isFinished() && (line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			out.println("> " + line);
			if (line.equals("quit"))
				break;
			try {
				out.print(device.run(line));
			} catch (RuntimeException | Error e) {
				// The app crashed on this command; Android would close it, here it is reported.
				out.println("! crash: " + e);
				e.printStackTrace(out);
				out.print(device.output());
			}
		}
		if (!device.isFinished())
			device.finish();
	}

	private static PrintStream screen() throws Exception {
		return new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
	}
}
