package dev.marrow.modulo.bootstrap.agent;

import com.sun.tools.attach.VirtualMachine;

/**
 * The external attach helper, run as {@code java -cp <bootstrap jar> AttachHelper <pid> <agent jar>} when
 * the game's JVM refuses to attach to itself. It loads the agent jar into the game process and exits 0;
 * any failure exits 1 with its message on stderr.
 */
public final class AttachHelper {

  private AttachHelper() {
  }

  public static void main(String[] arguments) {
    if (arguments.length != 2) {
      System.err.println("usage: AttachHelper <pid> <agent jar>");
      System.exit(2);
    }
    try {
      VirtualMachine machine = VirtualMachine.attach(arguments[0]);
      try {
        // The same option string as the self-attach path.
        machine.loadAgent(arguments[1], "outer=" + arguments[1]);
      } finally {
        machine.detach();
      }
    } catch (Throwable failure) {
      System.err.println(failure);
      System.exit(1);
    }
    System.exit(0);
  }
}
