/*
 * Produces a value on demand, picked by kind: some kinds build a new object on each call, others
 * return a shared or looked-up value, null, or the current time, and several always throw. Kinds 0
 * to 28 each have their own branch, and any other value, including a negative one, falls to the
 * last branch.
 */
package app.provider

import androidx.compose.foundation.b_2
import app.activity.ActivityState
import app.analytics.AnalyticsReporter
import app.components.ComponentContainer
import app.config.ConfigHolder
import app.entries.EntryType
import app.errors.UnreachableCallException
import app.events.EventFactory
import app.factories.HandlerFactory
import app.factories.ListenerFactory
import app.factories.ReceiverFactory
import app.logging.Logger
import app.net.tls.ApiClientFactory
import app.net.tls.PinningHostnameVerifier
import app.reporting.ReportService
import app.runtime.RuntimeErrors
import app.service.ServiceInstance
import app.sheet.SheetState
import app.tracking.TrackingService
import app.ui.content.ContentDefaults
import app.ui.content.ContentLocals
import app.ui.core.CoreLocals
import app.ui.input.InputLocals
import app.ui.text.SelectionLocals
import app.ui.text.TextLocals
import app.ui.theme.ResourceValue
import app.ui.theme.ThemeLocals
import app.values.ValueHolder
import com.stripe.android.financialconnections.lite.FinancialConnectionsSheetLiteActivity
import com.stripe.android.financialconnections.model.Balance
import com.stripe.android.financialconnections.model.BalanceRefresh
import org.conscrypt.Conscrypt
import java.util.Calendar
import java.util.Collections
import okhttp3.ConnectionPool

/**
 * Supplies one of several default values, chosen by [kind].
 */
class SwitchSupplier(
    @JvmField val kind: Int,
) : Function0<Any?> {

    /**
     * owner is ignored; only kind is kept.
     */
    constructor(owner: Any?, kind: Int) : this(kind)

    /**
     * Both arguments are ignored and kind is fixed at 15, so invoke always throws
     * NullPointerException.
     */
    constructor(holder: ValueHolder, value: Long) : this(15)

    // Branches that first read a holder field do so to make sure its class is initialized.
    override fun invoke(): Any? = when (kind) {
        0 -> {
            b_2.a
            FoundationDefaults.value
        }
        1 -> ActivityState.values()
        // Named from the simple class name, while kinds 3, 16 and 19 go through Logger.create with
        // the class itself.
        2 -> Logger(AnalyticsReporter::class.java.simpleName)
        3 -> Logger.create(PinningHostnameVerifier::class.java)
        4 -> Conscrypt.newProvider()
        5 -> EntryType.values()
        6 -> {
            CoreLocals.local
            // Returns null once the local has been read.
            null
        }
        7 -> {
            ServiceInstance.defaults
            // Looked up from the shared container again on each call.
            ComponentContainer.getInstance().get(ServiceInstance::class.java) as ServiceInstance
        }
        8 -> ApiClientFactory()
        9 -> ConnectionPool()
        // Read-only view: callers cannot modify it, but later changes to the underlying set show
        // through.
        10 -> Collections.unmodifiableSet(ConfigHolder.getInstance().items)
        11 -> {
            ThemeLocals.local
            null
        }
        12 -> ResourceValue.value
        13 -> {
            ContentLocals.local
            ContentDefaults.value
        }
        // Each call returns the current time in milliseconds.
        14 -> Calendar.getInstance().getTimeInMillis()
        // Kinds 15, 17 and 18 always throw instead of returning.
        15 -> throw NullPointerException()
        16 -> Logger.create(ReportService::class.java)
        17 -> throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
        18 -> {
            // Reported before throwing, so the call is recorded even if the exception is caught.
            RuntimeErrors.report("Unexpected call to default provider")
            throw UnreachableCallException(0)
        }
        19 -> Logger.create(TrackingService::class.java)
        20 -> EventFactory()
        21 -> ReceiverFactory()
        22 -> HandlerFactory()
        23 -> ListenerFactory()
        24 -> {
            FinancialConnectionsSheetLiteActivity.R
            // A new sheet state starting at 0 on each call.
            SheetState(0)
        }
        25 -> {
            InputLocals.local
            null
        }
        26 -> {
            TextLocals.local
            null
        }
        27 -> {
            SelectionLocals.local
            null
        }
        28 -> Balance.Type.a()
        else -> BalanceRefresh.BalanceRefreshStatus.a()
    }
}
