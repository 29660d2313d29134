/*
 * Failure thrown by the patch runtime. It carries a Code that classifies the cause, so callers can
 * branch without parsing messages. It extends IllegalStateException, so handlers for that type
 * also catch it, and JvmOverloads gives Java callers a constructor without a cause.
 */
package dev.marrow.weave.engine

/** Failure raised by [PatchRuntime]. */
public class PatchRuntimeException @JvmOverloads constructor(
   code: PatchRuntimeException.Code,
   message: String,
   cause: Throwable? = null,
) : IllegalStateException(message, cause) {
   public val code: Code = code

   public enum class Code {
      RETRANSFORM_UNSUPPORTED,
      BOOTSTRAP_UNREACHABLE,
      INVALID_AUTHORITY,
      TARGET_NOT_LOADED,
      TARGET_CLASS_AMBIGUOUS,
      TARGET_NOT_MODIFIABLE,
      HANDLER_MISSING,
      HANDLER_EXTRA,
      HANDLER_DESCRIPTOR_MISMATCH,
      CAPABILITY_TARGET_MISMATCH,
      CAPABILITY_FINGERPRINT_MISMATCH,
      CAPABILITY_MEMBER_MISMATCH,
      CAPABILITY_MODE_UNSUPPORTED,
      CAPABILITY_INTERFACE_INVALID,
      LIVE_REPLACEMENT_UNSUPPORTED,
      PREPARATION_STALE,
      PREPARATION_CONSUMED,
      TRANSFORM_NOT_OBSERVED,
      TRANSFORM_FAILED,
      ACTIVATION_FAILED,
      ROLLBACK_FAILED,
      RUNTIME_CLOSED,
   }

   private companion object {
      private const val serialVersionUID = 1L
   }
}
