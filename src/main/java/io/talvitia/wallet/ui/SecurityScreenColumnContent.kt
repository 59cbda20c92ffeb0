package io.talvitia.wallet.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.talvitia.wallet.security.LockMode
import io.talvitia.wallet.security.LockStore
import io.talvitia.wallet.security.biometricAvailable
import io.talvitia.wallet.ui.components.TalvitiaToast
import io.talvitia.wallet.ui.components.SectionHeader
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaSpace

/**
 * Content of [SecurityScreen]'s page column: the app lock card, the address book and, while the
 * biometric lock is active and available, the biometric card.
 */
@Composable
internal fun ColumnScope.SecurityScreenColumnContent(
    context: Context,
    lockStore: LockStore,
    toast: TalvitiaToast,
    mode: MutableState<LockMode>,
    showSetup: MutableState<Boolean>,
    verifyBeforeChange: MutableState<Boolean>,
) {
    // The biometric card is only added below, so turning biometrics off removes it without leaving
    // a gap.
    Column(verticalArrangement = Arrangement.spacedBy(TalvitiaSpace.section)) {
        SectionHeader("应用锁")
        SurfaceCard {
            // SecurityScreenLockSection gets the same mode state as the check below, so a mode change there
            // shows or hides the biometric card on recomposition.
            SecurityScreenLockSection(
                lockStore = lockStore,
                toast = toast,
                mode = mode,
                context = context,
                showSetup = showSetup,
                verifyBeforeChange = verifyBeforeChange,
            )
        }
        SectionHeader("地址簿")
        ContactsSection()
        // Both conditions must hold: a BIOMETRIC mode on a device without usable biometrics shows
        // no card.
        if (mode.value == LockMode.BIOMETRIC && biometricAvailable(context)) {
            SurfaceCard { SecurityScreenTestLoginSection(context = context, toast = toast) }
        }
    }
}
