package io.talvitia.wallet.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Captures GlassTextField's arguments and forwards them, together with the
 * composer and its flags, to [restartGlassTextField].
 */
class GlassTextFieldRestart(
    val value: String,
    val onValueChange: (String) -> Unit,
    val label: String,
    val modifier: Modifier,
    val enabled: Boolean,
    val readOnly: Boolean,
    val keyboardType: Int,
    val singleLine: Boolean,
    val maxLines: Int,
    val imeAction: Int,
    val onImeAction: (() -> Unit)?,
    val placeholder: String?,
    val supportingText: String?,
    val visualTransformation: VisualTransformation,
    val trailing: (@Composable () -> Unit)?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Recomposes GlassTextField with the captured arguments. The changed, changed1 and defaults flags
     * are passed on as captured, and force comes from the caller.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Arguments must stay in restartGlassTextField's parameter order. Many neighbours share a type,
        // so a swap would still compile.
        return restartGlassTextField(
            value, onValueChange, label, modifier, enabled, readOnly, keyboardType, singleLine,
            maxLines, imeAction, onImeAction, placeholder, supportingText, visualTransformation,
            trailing, changed, changed1, defaults, composer, force
        )
    }
}
