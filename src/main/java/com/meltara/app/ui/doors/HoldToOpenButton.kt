/*
 * Draws a circular door button that calls onComplete only after the user keeps pressing until
 * HoldToOpenTimer reports it should open, with a ring for progress and a countdown label. A press
 * launches a coroutine that polls the timer about every 16 ms and writes the shared progress
 * state. Releasing, losing eligibility or leaving the resumed lifecycle state cancels that job
 * through cancelHold, which also resets progress to zero. Touch and accessibility actions call the
 * same start and cancel functions through updated-state holders, so long-lived lambdas reach the
 * latest versions.
 */
package com.meltara.app.ui.doors

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.meltara.app.R
import com.meltara.app.ui.theme.blue
import com.meltara.app.ui.theme.slate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil

@Composable
fun HoldToOpenButton(
    doorName: String,
    canOpen: Boolean,
    isSearching: Boolean,
    compact: Boolean = false,
    showCancelHint: Boolean = true,
    onComplete: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state so the first composition is right before any event
    // arrives; keyed on the owner so a new owner gets fresh state.
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycleOwner) {
        // Recomputes from the current state on every event instead of mapping each event, so any
        // move into or out of RESUMED updates isResumed.
        val observer = LifecycleEventObserver { _, _ ->
            isResumed.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer keeps a replaced owner from writing into this state after
        // disposal.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Holding needs all three conditions; if any turns false, the recomposition triggers the
    // effect below.
    val canHold = canOpen && !isSearching && isResumed.value
    // These holders let the running loop and gesture lambdas see the current canHold and
    // onComplete without being restarted.
    val canHoldState = rememberUpdatedState(canHold)
    val onCompleteState = rememberUpdatedState(onComplete)
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val progress = remember { mutableFloatStateOf(0f) }
    val pressJob = remember { mutableStateOf<Job?>(null) }

    // Clears an in-progress hold the moment eligibility is lost; when it returns, nothing restarts
    // and a new press is needed.
    LaunchedEffect(canHold) {
        if (!canHold) cancelHold(pressJob, progress)
    }

    fun startHold() {
        // Cancelling first means a repeated press never leaves two polling loops running.
        cancelHold(pressJob, progress)
        if (!canHoldState.value) return
        pressJob.value = scope.launch {
            val timer = HoldToOpenTimer()
            // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the
            // hold.
            val start = SystemClock.elapsedRealtime()
            timer.start(start)
            // The lifecycle is read directly each tick rather than through isResumed, so the loop
            // stops without waiting for the observer's recomposition.
            while (canHoldState.value && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val now = SystemClock.elapsedRealtime()
                progress.floatValue = timer.progress(now)
                // After opening, the loop breaks once; progress keeps its last value until a
                // release or cancel resets it to zero.
                if (timer.shouldOpen(now)) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onCompleteState.value()
                    break
                }
                // Roughly one frame at 60 Hz; delay is also where cancel() takes effect.
                delay(16)
            }
        }
    }

    fun cancelHoldAction() {
        cancelHold(pressJob, progress)
    }
    // Wrapping the local functions lets the keyed semantics and pointerInput lambdas call the
    // versions from the latest composition.
    val startHoldState = rememberUpdatedState(::startHold)
    val cancelHoldState = rememberUpdatedState(::cancelHoldAction)

    // Whole seconds left of the 3 s hold, shown while the button is pressed.
    val remaining = ceil((1f - progress.floatValue) * 3f)
        .toInt()
        .coerceIn(1, 3)
    // Order matters: searching wins over unavailable, which wins over the countdown. With progress
    // 0.5, ceil(0.5 × 3) = 2, giving "Mantén pulsado… 2 s"; at progress 1, ceil(0) = 0 is raised
    // to 1.
    val instruction = when {
        isSearching -> "Buscando puerta…"
        !canOpen -> "Apertura no disponible"
        progress.floatValue > 0f -> "Mantén pulsado… $remaining s"
        else -> "Mantén pulsado 3 segundos para abrir"
    }
    val contentDescription = "Abrir $doorName por Bluetooth"

    Column(
        modifier = if (compact) Modifier.width(128.dp) else Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(128.dp)
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    this.contentDescription = contentDescription
                    stateDescription = instruction
                    if (!canHold) disabled()
                    onClick("Iniciar cuenta atrás de 3 segundos") {
                        // Returning false tells the accessibility service the action was not
                        // performed when holding is not allowed.
                        if (canHoldState.value) { startHoldState.value(); true } else false
                    }
                    customActions = listOf(
                        CustomAccessibilityAction("Cancelar apertura") {
                            cancelHoldState.value(); true
                        },
                    )
                }
                .pointerInput(canHold) {
                    // Keyed on canHold, the detector restarts when eligibility changes; while
                    // false, it returns at once and touches do nothing.
                    if (!canHold) return@pointerInput
                    detectTapGestures(
                        onPress = {
                            startHoldState.value()
                            try { tryAwaitRelease() } finally { cancelHoldState.value() }
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The inner circle shrinks in compact mode while the outer box stays 128 dp, so the
            // full-size progress ring surrounds it with a gap.
            Box(
                modifier = Modifier
                    .size(if (compact) 88.dp else 128.dp)
                    .background(
                        color = if (!canOpen && !isSearching) Color(0xFF1E293B) else blue,
                        shape = CircleShape,
                    )
                    .border(
                        width = if (compact) 5.dp else 7.dp,
                        color = Color.White.copy(alpha = if (!canOpen && !isSearching) 0.20f else 1f),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (isSearching) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp, modifier = Modifier.size(if (compact) 34.dp else 38.dp))
                } else {
                    Image(painterResource(R.drawable.ic_door_lock), null, Modifier.size(if (compact) 36.dp else 42.dp))
                }
            }
            // The ring appears only once a hold has begun and is hidden during a search, where the
            // spinner takes its place.
            if (progress.floatValue > 0f && !isSearching) {
                CircularProgressIndicator(
                    progress = { progress.floatValue },
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF34D399),
                    strokeWidth = 7.dp,
                    trackColor = Color.White.copy(alpha = 0.12f),
                )
            }
        }
        // Compact mode drops the visible labels; the instruction then reaches users only through
        // stateDescription.
        if (!compact) {
            Spacer(Modifier.height(14.dp))
            Text(instruction, color = if (!canOpen && !isSearching) slate else Color.White, textAlign = TextAlign.Center)
        }
        if (!compact && showCancelHint && canOpen && !isSearching) {
            Spacer(Modifier.height(6.dp)); Text("Si sueltas antes, se cancela.", color = slate, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Cancels and forgets the job, then zeroes progress. With no job, only the progress reset happens.
 */
private fun cancelHold(
    pressJob: MutableState<Job?>,
    progress: MutableFloatState,
) {
    pressJob.value?.cancel()
    pressJob.value = null
    progress.floatValue = 0f
}
