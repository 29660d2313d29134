/*
 * Backing storage keyed by target object; PatchState forwards acquire with an initial value
 * supplier and peek without one.
 */
package dev.marrow.weave;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PatchStateStore {
  @NotNull Object acquire(@NotNull Object target, @NotNull Supplier<@NotNull Object> initialValue);

  @Nullable Object peek(@NotNull Object target);
}
