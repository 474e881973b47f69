// Stand-in (stubs/): `java -jar bukkit-standin-1.0.jar <plugin.jar>`: the current folder is the server folder; stdin is the console.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;

public final class Main {
	private static final long TICK = 50_000_000L;
	private static final String EOF = new String("end of input");

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar bukkit-standin-1.0.jar <plugin.jar>");
			System.exit(2);
		}
		StandIn server = StandIn.start(new File("."), new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Main.class.getClassLoader()));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String l; (l = in.readLine()) != null; ) lines.add(l);
			} catch (Exception ignored) {
			}
			lines.add(EOF);
		}, "console-reader");
		reader.setDaemon(true);
		reader.start();
		// The main thread ticks 20 times a second and runs each console line between two ticks.
		long next = System.nanoTime() + TICK;
		while (!server.isStopped()) {
			String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
			if (line == null) {
				server.tick(1);
				next += TICK;
			} else if (line == EOF) {
				server.stop();
			} else {
				server.run(line);
				next = Math.max(next, System.nanoTime());
			}
		}
		System.exit(0);
	}
}
