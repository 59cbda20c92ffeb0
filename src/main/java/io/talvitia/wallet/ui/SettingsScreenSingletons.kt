/*
 * Keeps the settings screen's single shared label lambda in an object, so every composition reuses
 * one instance instead of building a new lambda.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

internal object SettingsScreenSingletons {
  @JvmField
  internal val openLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "打开",
      style = TalvitiaType.caption,
      color = TalvitiaColors.brandDeep,
    )
  };
}
