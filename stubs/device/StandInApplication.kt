// Stand-in for the device that the app is installed on, under Robolectric: the Application named in
// src/test/resources/robolectric.properties. It installs the key store stand-in, points
// nativeLibraryDir at the native transport stand-ins as the installer would, gives the active
// network the capabilities and link of a Wi-Fi connection, checks HTTPS host names as Android
// does, and brings up the stand-in servers.
package app.zallenix.stubs

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.android.okhttp.internal.tls.OkHostnameVerifier
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class StandInApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StandInKeyStore.install()
        // Android checks HTTPS host names with this verifier; the JVM's default refuses them all.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE)
        applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
        connect(ConnectivityManager.TYPE_WIFI, "wlan0")
        ManagerStandIn.start()
    }

    companion object {
        /** Makes a network of this type (ConnectivityManager.TYPE_*) the active one, as a phone joining it. */
        fun Context.connect(type: Int, interfaceName: String) {
            val connectivity = getSystemService(ConnectivityManager::class.java)
            val info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED
            )
            // Robolectric's active network is the one whose id is the active info's type.
            val network = ShadowNetwork.newInstance(type)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).apply {
                addTransportType(
                    if (type == ConnectivityManager.TYPE_WIFI) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR
                )
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            }
            val shadow = shadowOf(connectivity)
            shadow.addNetwork(network, info)
            shadow.setNetworkCapabilities(network, capabilities)
            shadow.setLinkProperties(network, LinkProperties().apply { setInterfaceName(interfaceName) })
            shadow.setActiveNetworkInfo(info)
            shadow.networkCallbacks.forEach { it.onAvailable(network) }
        }
    }
}
