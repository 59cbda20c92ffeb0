/*
 * Offers a button that runs a biometric prompt so the user can check that convenient unlock works.
 * The result is shown as a toast. The prompt only starts when the context is a FragmentActivity
 * and convenientAuthenticators returns non-null; otherwise the click does nothing and gives no
 * feedback.
 */
package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import io.talvitia.wallet.security.convenientAuthenticators
import io.talvitia.wallet.security.promptBiometric
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaType

@Composable
internal fun ColumnScope.SecurityScreenTestLoginSection(context: Context, toast: TalvitiaToast) {
    // The cast and the authenticator lookup run on each click, so they reflect the device state at
    // that moment.
    TextButton(onClick = {
        val fragmentActivity = context as? FragmentActivity
        val convenientAuthenticators = convenientAuthenticators(context)
        if (fragmentActivity != null && convenientAuthenticators != null) {
            // A success toast ignores the result value, and any error message goes to the
            // error-styled toast.
            promptBiometric(
                activity = fragmentActivity,
                title = "测试便捷解锁",
                allowedAuthenticators = convenientAuthenticators,
                onResult = {
                    toast.show("便捷解锁正常")
                },
                onError = { message ->
                    toast.show(message, true)
                }
            )
        }
    }) {
        Text("测试便捷登录", color = TalvitiaColors.brand, style = TalvitiaType.caption)
    }
}
