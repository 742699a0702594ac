/*
 * Removes the given observer from the owner's lifecycle when the Compose effect that returned this
 * result is disposed.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PermisosObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
