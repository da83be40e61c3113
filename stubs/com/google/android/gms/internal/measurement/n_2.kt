// Stand-in for an R8-shortened Play services value class that no registry serves under this name.
// A plain value with nothing in it.
package com.google.android.gms.internal.measurement

class n_2
