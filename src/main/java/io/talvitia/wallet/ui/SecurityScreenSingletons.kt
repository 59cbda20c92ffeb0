/*
 * Holds composable lambdas for the security screen's rows as fields of one object, so each is
 * created once and the same instance is reused on every composition. Each lambda takes no
 * parameters, so it always draws identical content in a RowScope.
 */
package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.components.GhostButton
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/**
 * Row content of the security screen's buttons, shared as single instances.
 */
internal object SecurityScreenSingletons {
  @JvmField
  internal val testBiometricButton: @Composable RowScope.() -> Unit = {
    GhostButton(onClick = { }, text = "测试生物识别")
  };

  @JvmField
  internal val testBiometricLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "测试生物识别",
      style = TalvitiaType.callout,
      color = TalvitiaColors.brandDeep,
    )
  };

  /**
   * Uses caption style and the danger color, which sets it apart from the brand-colored labels.
   */
  @JvmField
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "删除",
      style = TalvitiaType.caption,
      color = TalvitiaColors.danger,
    )
  };
}
