/*
 * Typed per-target state handle that holds no values itself: acquire and peek forward to the
 * PatchStateStore that is bound at the moment. bind attaches a store and unbind detaches it. Both
 * reads throw IllegalStateException while no store is bound.
 */
package dev.marrow.weave;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PatchState<T extends @NotNull Object> {
  private volatile @Nullable PatchStateStore store;

  private PatchState() {
  }

  public @NotNull T acquire(@NotNull Object target, @NotNull Supplier<? extends T> initialValue) {
    Objects.requireNonNull(target, "target");
    Objects.requireNonNull(initialValue, "initialValue");
    // Unchecked cast: the store holds plain Objects, so this relies on every value stored for this
    // handle being a T.
    return cast(bound().acquire(target, castSupplier(initialValue)));
  }

  public @Nullable T peek(@NotNull Object target) {
    Objects.requireNonNull(target, "target");
    return cast(bound().peek(target));
  }

  void bind(@NotNull PatchStateStore nextStore) {
    Objects.requireNonNull(nextStore, "nextStore");
    if (this.store != null) {
      // At most one store may be bound, so a second bind must come after an unbind.
      throw new IllegalStateException("PatchState is already bound to an active generation");
    }
    this.store = nextStore;
  }

  void unbind(@NotNull PatchStateStore boundStore) {
    Objects.requireNonNull(boundStore, "boundStore");
    // Only the bound store can unbind itself; an unbind that names a different store leaves the
    // current binding in place.
    if (this.store == boundStore) {
      this.store = null;
    }
  }

  private @NotNull PatchStateStore bound() {
    // The volatile field is read once, so the null check and the returned store are the same
    // value.
    var current = this.store;
    if (current == null) {
      throw new IllegalStateException("PatchState is not bound to an active patch generation");
    }
    return current;
  }

  public static <T extends @NotNull Object> @NotNull PatchState<T> create() {
    return new PatchState<>();
  }

  @SuppressWarnings("unchecked")
  private static <T> T cast(Object value) {
    return (T) value;
  }

  @SuppressWarnings("unchecked")
  private static Supplier<Object> castSupplier(Supplier<?> supplier) {
    return (Supplier<Object>) supplier;
  }
}
