package io.talvitia.wallet.ui

import androidx.compose.runtime.MutableState
import io.talvitia.wallet.security.LockMode
import io.talvitia.wallet.security.LockStore
import io.talvitia.wallet.ui.components.TalvitiaToast

/**
 * Stores the chosen PIN via [LockStore.setPin] and only then switches an inactive lock to
 * [LockMode.PIN], closes both setup dialogs and confirms with a toast.
 */
internal fun applyPin(
    lockStore: LockStore,
    chosen: String,
    targetMode: LockMode,
    toast: TalvitiaToast,
    mode: MutableState<LockMode>,
    showSetup: MutableState<Boolean>,
    verifyBeforeChange: MutableState<Boolean>,
) {
    // The PIN is stored first; if setPin throws, the mode and dialogs stay as they were.
    lockStore.setPin(chosen, targetMode)
    // Only OFF becomes PIN; an already active mode is kept.
    if (mode.value == LockMode.OFF) mode.value = LockMode.PIN
    showSetup.value = false
    verifyBeforeChange.value = false
    toast.show("PIN 已设置，退到后台再回来即需解锁")
}
