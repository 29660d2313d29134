/*
 * Groups an extension's identity, scope, registration owner and logger in one view.
 */
package dev.marrow.modulo.common

interface ExtensionContext {
    val identity: ExtensionIdentity

    val scope: Scope

    val registrations: RegistrationOwner

    val logger: ExtensionLogger
}
