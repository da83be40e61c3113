// Stand-in for Stripe's Financial Connections lite activity (an AAR served under other names).
// A plain class, not an Activity: only the field that SwitchSupplier reads, holding a plain marker.
package com.stripe.android.financialconnections.lite

class FinancialConnectionsSheetLiteActivity {
    companion object {
        @JvmField
        val R = Any()
    }
}
