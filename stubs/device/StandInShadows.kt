// Stand-ins for the device under Robolectric, which lacks these parts of Android: the TUN device
// (VpnService.Builder), name lookups on a Network, and the per-app traffic counters.
package app.zallenix.stubs

import android.net.Network
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import io.nekohasekai.libbox.Socks5Server
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** VpnService.Builder: numeric addresses parsed by java.net.InetAddress, and a real descriptor. */
@Implements(VpnService.Builder::class)
class StandInVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // Throws NameNotFoundException for a package that is not installed, as Android does.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.disallowedApplications = (config.disallowedApplications ?: mutableListOf()).apply { add(packageName) }
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        // The real establish checks the configuration; Robolectric's VPN manager then answers null.
        reflector(BuilderReflector::class.java, builder).establish()
        val device = File(RuntimeEnvironment.getApplication().cacheDir, "tun").apply { createNewFile() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @ForType(VpnService.Builder::class)
    interface BuilderReflector {
        @Direct
        fun establish(): ParcelFileDescriptor?
    }
}

/** Network: name lookups through java.net.InetAddress, where Android asks its resolver. */
@Implements(Network::class)
class StandInNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}

/** TrafficStats: this app's traffic is what the engine stand-in has relayed. */
@Implements(TrafficStats::class)
class StandInTrafficStats {
    companion object {
        @JvmStatic
        @Implementation
        fun getUidRxBytes(uid: Int): Long = Socks5Server.received.get()

        @JvmStatic
        @Implementation
        fun getUidTxBytes(uid: Int): Long = Socks5Server.sent.get()
    }
}
