/*
 * Init with no parameters, carrying no parameter-type tokens.
 */
package dev.marrow.weave

class Init0 @PublishedApi internal constructor() : Init()
