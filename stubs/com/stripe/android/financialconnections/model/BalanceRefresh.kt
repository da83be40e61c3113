// Stand-in for Stripe's Financial Connections balance refresh model (an AAR served under other
// names). Only the enum that SwitchSupplier reads; its constants are left out, and a() gives its
// entries.
package com.stripe.android.financialconnections.model

class BalanceRefresh {
    enum class BalanceRefreshStatus {
        ;

        companion object {
            fun a() = entries
        }
    }
}
