/*
 * Calls copyBudget with the current monthText value and returns the result's data field.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.KeuanganApi

suspend fun KeuanganApi.copyBudgetFor(monthText: MutableState<String>) = copyBudget(monthText.value).data
