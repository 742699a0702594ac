/*
 * A key function that returns null for any item it receives.
 */
package com.bravirel.agent.ui.supervisor

object ItemsDefaultKey : Function1<Any?, Nothing?> by ({ _: Any? -> null })
