package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Subscription
import id.nordeto.keuangan.data.SubscriptionInvoice

/** Data halaman yang sudah dimuat: langganan beserta tagihannya. */
internal data class Loaded(val subscription: Subscription, val invoices: List<SubscriptionInvoice>)
