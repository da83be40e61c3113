package app.net.address

/**
 * Address helpers for building URLs.
 */
object AddressUtils {
    // Neither hostnames nor IPv4 addresses contain a colon.
    fun isIpv6(address: String): Boolean = address.contains(':')
}
