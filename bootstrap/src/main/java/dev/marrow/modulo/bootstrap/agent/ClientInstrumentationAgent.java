/*
 * Captures the JVM-supplied Instrumentation when loaded as an agent at startup or attach, and
 * exposes it with a status string; both entry points share one synchronized publish step.
 */
package dev.marrow.modulo.bootstrap.agent;

import java.lang.instrument.Instrumentation;

public final class ClientInstrumentationAgent {
  private static volatile Instrumentation instrumentation;
  private static volatile String diagnostic = "not installed";

  private ClientInstrumentationAgent() {
  }

  @SuppressWarnings("unused")
  public static void premain(String arguments, Instrumentation value) {
    publish(value);
  }

  @SuppressWarnings("unused")
  public static void agentmain(String arguments, Instrumentation value) {
    publish(value);
  }

  /**
   * Null until a retransform-capable instance is published.
   */
  public static Instrumentation instrumentation() {
    return instrumentation;
  }

  public static String diagnostic() {
    return diagnostic;
  }

  private static synchronized void publish(Instrumentation value) {
    // Rejection changes only the status; any earlier published instance stays.
    if (value == null || !value.isRetransformClassesSupported()) {
      diagnostic = "Instrumentation is null or cannot retransform classes";
      return;
    }
    Instrumentation current = instrumentation;
    // Passing the same instance again succeeds.
    if (current != null && current != value) {
      throw new IllegalStateException("A different Instrumentation instance is already published");
    }
    instrumentation = value;
    diagnostic = "OK";
  }
}
