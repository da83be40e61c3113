// Stand-in for an R8-shortened Play services interface that no registry serves under this name:
// e(n) gives a template's copy with n set in it.
package com.google.android.gms.internal.measurement

import com.google.firebase.messaging.p_2

interface B_2 {
    fun e(n: n_2): p_2
}
