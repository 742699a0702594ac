/*
 * Supplies the four bottom-bar icons (agenda, cash, alerts, more) as shared composable lambdas.
 * None of them sets a content description, so the icons add no spoken label of their own.
 */
package com.bravirel.agent.ui.comun

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsNavegacionZion {
  internal val iconoAgenda: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.EventNote,
          contentDescription = null,
      )
  }

  internal val iconoCaja: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.AccountBalanceWallet,
          contentDescription = null,
      )
  }

  /**
   * Unlike the other three icons, this one has a BoxScope receiver, so it can only be passed where
   * a BoxScope-receiver content lambda is expected.
   */
  internal val iconoAlertas: @Composable BoxScope.() -> Unit = {
      Icon(
          imageVector = Icons.Default.Notifications,
          contentDescription = null,
      )
  }

  internal val iconoMas: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.MoreHoriz,
          contentDescription = null,
      )
  }
}
