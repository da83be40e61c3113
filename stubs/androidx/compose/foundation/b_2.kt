// Stand-in for an R8-shortened Compose foundation class that no registry serves under this name.
// Only the field that SwitchSupplier reads is here; it holds a plain marker.
package androidx.compose.foundation

object b_2 {
    @JvmField
    val a = Any()
}
