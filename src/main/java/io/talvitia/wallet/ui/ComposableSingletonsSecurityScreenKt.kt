package io.talvitia.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.talvitia.wallet.ui.components.GhostButton
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

/**
 * Holds row-scoped composable lambdas that capture nothing. Each lives as one shared instance on
 * this object instead of being rebuilt on every call.
 */
internal object ComposableSingletonsSecurityScreenKt {
  @JvmField
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    GhostButton(onClick = { }, text = "测试生物识别")
  };

  @JvmField
  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text(
      text = "测试生物识别",
      style = TalvitiaType.callout,
      color = TalvitiaColors.brandDeep,
    )
  };

  @JvmField
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(
      text = "删除",
      style = TalvitiaType.caption,
      color = TalvitiaColors.danger,
    )
  };
}
