/*
 * Launches ViewModel coroutines on a shared, replaceable dispatcher.
 */
package com.fendator.capacitor.util.androidx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Read at each launch, so reassigning it affects only jobs started afterwards.
 */
var background: CoroutineDispatcher = Dispatchers.Default

/**
 * Jobs live in viewModelScope and are cancelled when the ViewModel is cleared.
 */
fun ViewModel.backgroundJob(block: suspend CoroutineScope.() -> Unit): Job =
    viewModelScope.launch(background, block = block)
