/*
 * Checks what SwitchSupplier gives for several kinds. It tests whether each call builds a new
 * object or hands back a shared one, whether a returned set is a live read-only view, and which
 * kinds throw instead of returning.
 */
package app

import app.config.ConfigHolder
import app.errors.UnreachableCallException
import app.provider.SwitchSupplier
import app.service.ServiceInstance
import app.values.ValueHolder
import com.stripe.android.financialconnections.model.BalanceRefresh
import okhttp3.ConnectionPool
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: default values by kind. */
@RunWith(RobolectricTestRunner::class)
class DefaultValuesTest {

    @Test
    fun eachKindGivesWhatItsBranchSays() {
        // Kind 9 builds a new ConnectionPool on every call, so two calls never give the same pool.
        val pool = SwitchSupplier(9).invoke()
        assertTrue(pool is ConnectionPool)
        assertNotSame(pool, SwitchSupplier(9).invoke())

        // Kind 10 gives a view of ConfigHolder's items, not a copy. An item added to the holder
        // afterwards shows up in it, but writing through the view throws.
        @Suppress("UNCHECKED_CAST")
        val config = SwitchSupplier(10).invoke() as MutableSet<Any?>
        ConfigHolder.getInstance().items.add("later")
        assertTrue(config.contains("later"))
        assertThrows(UnsupportedOperationException::class.java) { config.add("write") }

        // Kind 7 gives the single ServiceInstance, so repeated calls return the same object.
        val service = SwitchSupplier(7).invoke()
        assertTrue(service is ServiceInstance)
        assertSame(service, SwitchSupplier(7).invoke())

        // Kind -1 must return the very instance that the call on the left returns.
        assertSame(BalanceRefresh.BalanceRefreshStatus.a(), SwitchSupplier(-1).invoke())
    }

    @Test
    fun throwingKindsThrow() {
        // Kind 15, the ValueHolder constructor with 0L, and kind 18 must throw on invoke rather
        // than give a value.
        assertThrows(NullPointerException::class.java) { SwitchSupplier(15).invoke() }
        assertThrows(NullPointerException::class.java) { SwitchSupplier(ValueHolder(), 0L).invoke() }
        assertThrows(UnreachableCallException::class.java) { SwitchSupplier(18).invoke() }
    }
}
