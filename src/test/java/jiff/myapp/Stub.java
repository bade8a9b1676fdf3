/*
 * Runs stubs/server.py under python3 with the test's arguments as a child process for a
 * try-with-resources block. The constructor blocks until the server prints its first stdout line,
 * and close kills the process.
 */
package jiff.myapp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/server.py for a test. */
final class Stub implements AutoCloseable {
  private final Process process;

  Stub(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("python3", "stubs/server.py"));
    command.addAll(List.of(args));
    // Stderr is inherited, so server errors show in the test output.
    process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Waits for the first stdout line as a sign the server is up; if the process exits without
    // output, readLine returns null and construction still succeeds.
    new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
  }

  @Override
  public void close() {
    // Sends the process a kill request without waiting for it to exit.
    process.destroy();
  }
}
