/*
 * Covers the app's UI with a PIN or biometric lock screen while a lock is enabled and the app has
 * been stopped. LockGate watches the lifecycle, clears its unlocked flag on ON_STOP, and draws
 * LockScreen over content that stays composed underneath. Unlocking flows back through a callback:
 * LockScreen checks a PIN with LockStore off the main thread or opens a biometric prompt, and
 * success sets unlocked so the overlay animates away. rememberAppIsResumed offers the same
 * start/stop tracking as a standalone Boolean.
 */
package io.talvitia.wallet.security

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import io.talvitia.wallet.R
import io.talvitia.wallet.ui.anim.Motion
import io.talvitia.wallet.ui.anim.tweenMs
import io.talvitia.wallet.ui.components.CapsuleButton
import io.talvitia.wallet.ui.components.TalvitiaIcon
import io.talvitia.wallet.ui.components.GlassTextField
import io.talvitia.wallet.ui.components.SurfaceCard
import io.talvitia.wallet.ui.theme.TalvitiaColors
import io.talvitia.wallet.ui.theme.TalvitiaShape
import io.talvitia.wallet.ui.theme.TalvitiaSpace
import io.talvitia.wallet.ui.theme.TalvitiaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** True while the app is at least STARTED; false once backgrounded. */
@Composable
fun rememberAppIsResumed(): Boolean {
  val owner = LocalLifecycleOwner.current
  // Seeded from the current lifecycle state, so a first composition while stopped reads false.
  // After that, only ON_START and ON_STOP change it.
  var resumed by remember { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
  DisposableEffect(owner) {
    val obs = LifecycleEventObserver { _, e ->
      when (e) {
        Lifecycle.Event.ON_START -> resumed = true
        Lifecycle.Event.ON_STOP -> resumed = false
        else -> Unit
      }
    }
    owner.lifecycle.addObserver(obs)
    // Removing the observer on dispose, or when the owner key changes, stops an old owner from
    // writing into this state.
    onDispose { owner.lifecycle.removeObserver(obs) }
  }
  return resumed
}

/**
 * Wraps the entire app UI under a privacy lock. When enabled and the app leaves the
 * foreground, the underlying UI is covered (content keeps its composition behind the overlay)
 * until the user unlocks with PIN or biometric.
 */
@Composable
fun LockGate(store: LockStore, content: @Composable () -> Unit) {
  val context = androidx.compose.ui.platform.LocalContext.current
  // Null when the context is not a FragmentActivity. That turns off the automatic biometric prompt
  // below.
  val activity = context as? FragmentActivity
  // Starts locked whenever the lock is enabled.
  var unlocked by remember { mutableStateOf(!store.enabled) }
  // Unlike rememberAppIsResumed, this assumes the foreground at first composition. Only the
  // observer below changes it.
  var resumed by remember { mutableStateOf(true) }
  // Computed once for this composition. A null result hides both the automatic prompt and the
  // biometric button.
  val auths = remember { convenientAuthenticators(context) }
  val reduceMotion = io.talvitia.wallet.ui.anim.rememberReduceMotion()
  val owner = LocalLifecycleOwner.current
  DisposableEffect(owner) {
    val obs = LifecycleEventObserver { _, e ->
      when (e) {
        Lifecycle.Event.ON_START -> resumed = true
        // Locked here and not only by the effect below: composition is paused while the app is
        // stopped, so the effect would next see resumed already true again.
        Lifecycle.Event.ON_STOP -> { resumed = false; if (store.enabled) unlocked = false }
        else -> Unit
      }
    }
    owner.lifecycle.addObserver(obs)
    onDispose { owner.lifecycle.removeObserver(obs) }
  }

  // Lock whenever the app leaves the foreground.
  LaunchedEffect(resumed, store.enabled) {
    // Runs again whenever either key changes. It locks only when the app is stopped and the lock
    // is enabled.
    if (!resumed && store.enabled) unlocked = false
  }

  // Auto-prompt biometric each time we (re)lock, BIOMETRIC mode only.
  LaunchedEffect(unlocked, resumed) {
    // The keys make the prompt reappear on return. ON_STOP sets unlocked false and resumed false,
    // so the effect runs but skips the prompt. ON_START then sets resumed true, the effect runs
    // again, and the prompt opens.
    if (!unlocked && resumed && store.mode == LockMode.BIOMETRIC && activity != null && auths != null) {
      // Success sets unlocked. The second callback is empty, so a cancelled or failed automatic
      // prompt just leaves the lock screen up.
      promptBiometric(activity, "解锁 Talvitia 钱包", auths, { unlocked = true }, { })
    }
  }

  Box(Modifier.fillMaxSize()) {
    // Content stays composed under the overlay so its state survives locking; the later child
    // draws on top and takes every touch, and while locked the content is hidden from
    // accessibility.
    Box(if (unlocked) Modifier else Modifier.clearAndSetSemantics {}) { content() }
    // With reduce motion on, every duration becomes 0, so the lock screen appears and clears at
    // once.
    AnimatedVisibility(
      visible = !unlocked,
      // Lock screen fades in, exits with fade + scale-out.
      enter = fadeIn(tweenMs(if (reduceMotion) 0 else Motion.STANDARD, Motion.decelerate)),
      exit = fadeOut(tweenMs(if (reduceMotion) 0 else Motion.SLOW, Motion.accelerate)) +
        scaleOut(tweenMs(if (reduceMotion) 0 else Motion.SLOW, Motion.accelerate), targetScale = 1.04f),
    ) {
      // LockScreen leaves the composition once its exit animation ends. Its pin, error and working
      // state are therefore discarded, and each new lock starts blank.
      LockScreen(store = store, auths = auths) { unlocked = true }
    }
  }
}

@Composable
private fun LockScreen(store: LockStore, auths: Int?, onUnlocked: () -> Unit) {
  val activity = rememberFragmentActivity()
  val scope = rememberCoroutineScope()
  // Holds the typed digits. It is cleared after a wrong PIN so the next attempt starts empty.
  var pin by remember { mutableStateOf("") }
  var error by remember { mutableStateOf("") }
  var working by remember { mutableStateOf(false) }

  // The empty pointerInput makes this overlay a hit target, so taps land here and do not reach the
  // content drawn beneath.
  Box(
    Modifier.fillMaxSize().pointerInput(Unit) {}.background(TalvitiaColors.bg).padding(TalvitiaSpace.section),
    contentAlignment = Alignment.Center,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Box(
        Modifier.size(64.dp).clip(TalvitiaShape.card).background(TalvitiaColors.brandSoft),
        contentAlignment = Alignment.Center,
      ) {
        TalvitiaIcon(R.drawable.ic_lock, null, size = 28.dp, tint = TalvitiaColors.brandDeep)
      }
      Spacer(Modifier.height(TalvitiaSpace.card))
      Text("Talvitia 钱包已锁定", color = TalvitiaColors.ink, style = TalvitiaType.title)
      Spacer(Modifier.height(TalvitiaSpace.tight))
      Text(
        "输入 PIN 解锁" + if (auths != null && store.mode == LockMode.BIOMETRIC) "，或使用生物识别" else "",
        color = TalvitiaColors.inkSub,
        style = TalvitiaType.caption,
      )
      Spacer(Modifier.height(TalvitiaSpace.section))
      SurfaceCard {
        GlassTextField(
          value = pin,
          onValueChange = { pin = it },
          label = "PIN 码",
          singleLine = true,
          keyboardType = KeyboardType.NumberPassword,
          imeAction = ImeAction.Done,
          visualTransformation = PasswordVisualTransformation(),
        )
        if (error.isNotEmpty()) {
          Spacer(Modifier.height(TalvitiaSpace.inline))
          Text(error, color = TalvitiaColors.danger, style = TalvitiaType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(TalvitiaSpace.row))
        CapsuleButton(
          text = if (working) "验证中…" else "解锁",
          modifier = Modifier.width(200.dp),
          enabled = !working,
          onClick = {
            if (pin.length < 4) {
              // The check is on length only. "123" stops here with an error and nothing is
              // verified; "1234" goes on to verifyPin.
              error = "PIN 至少 4 位"
            } else {
              // Verify off the main thread to keep the lock UI smooth.
              working = true
              // working is set before the coroutine starts, which disables the button at once and
              // blocks a second concurrent check.
              scope.launch(Dispatchers.Default) {
                val ok = store.verifyPin(pin)
                working = false
                // A wrong PIN shows an error and empties the field. A correct one calls
                // onUnlocked, which flips LockGate's unlocked flag and starts the exit animation.
                if (ok) onUnlocked() else { error = "PIN 不正确"; pin = "" }
              }
            }
          },
        )
      }

      // This button is shown only when biometrics are available, the mode is BIOMETRIC and an
      // activity was found. Unlike the automatic prompt, it passes prompt errors into the error
      // text.
      if (auths != null && store.mode == LockMode.BIOMETRIC && activity != null) {
        Spacer(Modifier.height(TalvitiaSpace.inline))
        TextButton(onClick = {
          promptBiometric(activity, "解锁 Talvitia 钱包", auths, onUnlocked) { error = it }
        }) { Text("使用生物识别解锁") }
      }

      // The spinner appears together with the disabled button and its busy label, and all three
      // clear when the check finishes.
      if (working) {
        Spacer(Modifier.height(TalvitiaSpace.row))
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = TalvitiaColors.brand)
      }
    }
  }
}
