/*
 * Derives a stable identity for an annotation-expansion handler insertion from a patch IR
 * operation map. The provenance function reads the target and handler objects into owner, method
 * and handler-key strings. It asks selector to render the operation's anchor as canonical JSON
 * through kind-specific helpers that mostly end in at. Provenance then hashes those strings
 * together with DOMAIN and the parent id, and keeps a prefixed, shortened hex child id. Missing
 * objects, non-string values and unknown kinds raise IllegalArgumentException instead of falling
 * back to a default.
 */
package dev.marrow.weave.json

import java.security.MessageDigest
import java.util.HexFormat

/**
 * Shared derivation of private annotation-expansion handler insertions.
 */
internal object PatchIrExpansion {
  /**
   * DOMAIN is the first element of every hashed input, so changing it changes every digest and
   * child id.
   */
  const val DOMAIN = "annotation-expansion/v1"
  private const val GENERATED_PREFIX = "x-"
  private const val TRUNCATED_HEX_LENGTH = 32

  data class Provenance(
      val targetOwner: String,
      val handlerKey: String,
      val parentId: String,
      val methodSelector: String,
      val selectorJson: String,
  ) {
    /**
     * Computed eagerly when the Provenance is constructed, as 64 lowercase hex characters of
     * SHA-256.
     */
    val fullDigest: String =
        digest(targetOwner, handlerKey, parentId, methodSelector, selectorJson)
    /**
     * Keeps the first 32 hex characters (128 bits), so a child id is always 34 characters long,
     * such as "x-" followed by 32 hex digits.
     */
    val childId: String = GENERATED_PREFIX + fullDigest.take(TRUNCATED_HEX_LENGTH)
  }

  @JvmStatic
  fun provenance(operation: Map<*, *>, parentId: String): Provenance {
    val target = objectValue(operation, "target", "operation")
    val handler = objectValue(operation, "handler", "operation")
    val owner = string(target, "owner", "target")
    // Name and descriptor are joined with no separator, so "run" and "()V" give "run()V".
    val method = string(target, "method", "target") + string(target, "descriptor", "target")
    // Gives keys such as "a/B" + "." + "h" + "(I)V" = "a/B.h(I)V".
    val handlerKey =
        string(handler, "owner", "handler") +
            "." +
            string(handler, "name", "handler") +
            string(handler, "descriptor", "handler")
    return Provenance(owner, handlerKey, parentId, method, selector(operation))
  }

  @JvmStatic
  fun digest(
      targetOwner: String,
      handlerKey: String,
      parentId: String,
      methodSelector: String,
      selectorJson: String,
  ): String {
    // The six fields are joined in a fixed order with newlines and then encoded as UTF-8, so
    // reordering them changes every digest.
    val material =
        listOf(DOMAIN, targetOwner, handlerKey, parentId, methodSelector, selectorJson)
            .joinToString("\n")
            .toByteArray(Charsets.UTF_8)
    // SHA-256 yields 32 bytes, which HexFormat.of() renders as 64 lowercase hex characters.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(material))
  }

  /**
   * Kinds that share an anchor shape use the same helper, and most of them use shift BEFORE. The
   * constant kinds canonicalize their anchor as given, without normalizing it.
   */
  private fun selector(operation: Map<*, *>): String =
      when (val kind = string(operation, "kind", "operation")) {
        "rewrite" -> invocationSelector(operationAnchor(operation, "invoke"), "BEFORE")
        "rewrite-field" -> {
          val anchor = operationAnchor(operation, "field")
          fieldSelector(anchor, fieldPointcut(anchor), "BEFORE")
        }
        "rewrite-new" -> newSelector(operationAnchor(operation, "new"))
        "modify-intrinsic-value" -> intrinsicSelector(objectValue(operation, "anchor", kind))
        "rewrite-constant" -> CanonicalJson.canonical(objectValue(operation, "anchor", kind))
        "modify-args" -> invocationSelector(operationAnchor(operation, "invoke"), "BEFORE")
        "modify-argument" -> invocationSelector(operationAnchor(operation, "invoke"), "BEFORE")
        "modify-receiver" -> invocationSelector(operationAnchor(operation, "invoke"), "BEFORE")
        "modify-return" ->
            if (operation["tail"] == true) {
              // The tail flag is added only when the value is exactly Boolean true. Any other
              // value produces the same selector as an absent flag.
              canonicalObject("kind" to "method-return", "tail" to true)
            } else {
              canonicalObject("kind" to "method-return")
            }
        "modify-variable" -> injectSelector(objectValue(operation, "anchor", kind))
        "inject" -> injectSelector(objectValue(operation, "anchor", kind))
        "modify-expression" -> invocationSelector(operationAnchor(operation, "invoke"), "BEFORE")
        "modify-expression-new" -> newSelector(operationAnchor(operation, "new"))
        "modify-expression-field" -> {
          val anchor = operationAnchor(operation, "field")
          fieldSelector(anchor, fieldPointcut(anchor), "BEFORE")
        }
        "modify-expression-constant" -> CanonicalJson.canonical(objectValue(operation, "anchor", kind))
        "overwrite" -> canonicalObject("kind" to "overwrite")
        else ->
            throw IllegalArgumentException(
                "Patch IR operation kind $kind has no canonical annotation-expansion selector"
            )
      }

  /**
   * Method-boundary anchors map to a fixed pointcut with no anchor object. Invoke and field
   * anchors switch their shift to BY when a non-zero "by" is present.
   */
  private fun injectSelector(anchor: Map<*, *>): String =
      when (val kind = string(anchor, "kind", "inject anchor")) {
        "method-entry" -> at("HEAD", "BEFORE")
        "normal-return" -> at("RETURN", "BEFORE")
        "tail-return" -> at("TAIL", "BEFORE")
        "exceptional-exit" -> at("THROW", "BEFORE")
        "invoke-before" ->
            invocationSelector(anchor, if (nonZeroNumber(anchor, "by") != null) "BY" else "BEFORE")
        "invoke-after" -> invocationSelector(anchor, "AFTER")
        "invoke-assign" -> invocationSelector(anchor, "BEFORE", "INVOKE_ASSIGN")
        "field-before" ->
            fieldSelector(anchor, fieldPointcut(anchor), if (nonZeroNumber(anchor, "by") != null) "BY" else "BEFORE")
        "field-after" -> fieldSelector(anchor, fieldPointcut(anchor), "AFTER")
        "constant-before" -> CanonicalJson.canonical(objectValue(anchor, "constant", "constant-before anchor"))
        "initialized-this" -> at("CTOR_READY", "BEFORE")
        "intrinsic-before" -> intrinsicSelector(anchor)
        else ->
            throw IllegalArgumentException(
                "Patch IR inject anchor kind $kind has no canonical annotation-expansion selector"
            )
      }

  /**
   * The pointcut defaults to INVOKE_STRING whenever the key "ldc" exists, even if its value is
   * null. The keys by, fuzz and skip are moved out of the anchor into metadata, so a zero or
   * absent "by" hashes the same.
   */
  private fun invocationSelector(
      anchor: Map<*, *>,
      shift: String,
      pointcut: String = if (anchor.containsKey("ldc")) "INVOKE_STRING" else "INVOKE",
  ): String {
    val metadata = linkedMapOf<String, Any?>()
    nonZeroNumber(anchor, "by")?.let { metadata["by"] = it }
    nonZeroNumber(anchor, "fuzz")?.let { metadata["fuzz"] = it }
    (anchor["ldc"] as? String)?.let { metadata["ldc"] = listOf(it) }
    // The ordinal is copied as is, and because it is not excluded it also stays inside the anchor
    // object.
    anchor["ordinal"]?.let { metadata["ordinal"] = it }
    val skip = anchor["skip"] as? List<*>
    // An empty skip list is left out, so it hashes the same as no skip.
    if (skip != null && skip.isNotEmpty()) metadata["skip"] = skip
    return at(pointcut, shift, normalizedAnchor(anchor, "invoke", setOf("by", "fuzz", "skip")), metadata)
  }

  private fun fieldSelector(anchor: Map<*, *>, pointcut: String, shift: String): String {
    val metadata = linkedMapOf<String, Any?>()
    nonZeroNumber(anchor, "by")?.let { metadata["by"] = it }
    anchor["ordinal"]?.let { metadata["ordinal"] = it }
    return at(pointcut, shift, normalizedAnchor(anchor, "field", setOf("by")), metadata)
  }

  private fun newSelector(anchor: Map<*, *>): String {
    val metadata = linkedMapOf<String, Any?>()
    anchor["ordinal"]?.let { metadata["ordinal"] = it }
    return at("NEW", "BEFORE", normalizedAnchor(anchor, "new"), metadata)
  }

  private fun intrinsicSelector(anchor: Map<*, *>): String {
    val metadata = linkedMapOf<String, Any?>()
    // Cardinality is mandatory here, and a missing key or a null value both throw.
    metadata["cardinality"] = anchor["cardinality"] ?: throw IllegalArgumentException(
        "Patch IR intrinsic anchor cardinality is absent"
    )
    (anchor["target"] as? String)?.takeIf { it.isNotEmpty() }?.let { metadata["target"] = it }
    anchor["window"]?.let { metadata["window"] = it }
    anchor["opcode"]?.let { metadata["opcode"] = it }
    anchor["ordinal"]?.let { metadata["ordinal"] = it }
    // No anchor object is passed, and the anchor's "intrinsic" string itself becomes the pointcut.
    return at(string(anchor, "intrinsic", "intrinsic anchor"), "BEFORE", metadata = metadata)
  }

  private fun at(
      pointcut: String,
      shift: String,
      anchor: Map<*, *>? = null,
      metadata: Map<String, Any?> = emptyMap(),
  ): String {
    // Fields are inserted as anchor, then metadata, then kind, pointcut and shift. Writing those
    // last three after putAll lets them replace any metadata key with the same name.
    val fields = linkedMapOf<String, Any?>()
    if (anchor != null) fields["anchor"] = anchor
    fields.putAll(metadata)
    fields["kind"] = "at"
    fields["pointcut"] = pointcut
    fields["shift"] = shift
    return CanonicalJson.canonical(fields)
  }

  private fun operationAnchor(operation: Map<*, *>, kind: String): Map<*, *> =
      normalizedAnchor(objectValue(operation, "anchor", "operation"), kind)

  /**
   * Copies the string-keyed entries except the excluded ones, then overwrites "kind" with the
   * given value, so the anchor's own kind never survives. A null or non-string key throws.
   */
  private fun normalizedAnchor(
      anchor: Map<*, *>,
      kind: String,
      excluded: Set<String> = emptySet(),
  ): Map<*, *> {
    val result = linkedMapOf<Any?, Any?>()
    anchor.forEach { (key, value) ->
      val propertyName = key as? String
          ?: throw IllegalArgumentException("Patch IR anchor contains a non-string key")
      if (propertyName !in excluded) result[propertyName] = value
    }
    result["kind"] = kind
    return result
  }

  /**
   * Only the exact strings "GET" and "PUT" are accepted, and any other access, including
   * lowercase, throws.
   */
  private fun fieldPointcut(anchor: Map<*, *>): String =
      when (val access = string(anchor, "access", "field anchor")) {
        "GET" -> "FIELD_GET"
        "PUT" -> "FIELD_PUT"
        else ->
            throw IllegalArgumentException("Patch IR field anchor has unknown access")
      }

  /**
   * Compares the value after toLong, so a fractional 0.5 truncates to 0 and is dropped like an
   * absent value. Non-numbers also return null.
   */
  private fun nonZeroNumber(value: Map<*, *>, key: String): Number? =
      (value[key] as? Number)?.takeIf { it.toLong() != 0L }

  private fun canonicalObject(vararg fields: Pair<String, Any?>): String =
      CanonicalJson.canonical(linkedMapOf(*fields))

  /**
   * A missing key, null or a non-map value all throw, with the label and key named in the message.
   */
  private fun objectValue(value: Map<*, *>, key: String, label: String): Map<*, *> =
      value[key] as? Map<*, *>
          ?: throw IllegalArgumentException("Patch IR $label $key is not an object")

  /**
   * Gives the same failure for a missing or non-string value.
   */
  private fun string(value: Map<*, *>, key: String, label: String): String =
      value[key] as? String
          ?: throw IllegalArgumentException("Patch IR $label $key is not a string")
}
