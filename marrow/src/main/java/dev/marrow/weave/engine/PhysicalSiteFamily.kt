/*
 * Four fixed categories for classifying sites: INVOKE, FIELD, NEW_CLUSTER and CONSTANT.
 */
package dev.marrow.weave.engine

enum class PhysicalSiteFamily { INVOKE, FIELD, NEW_CLUSTER, CONSTANT }
