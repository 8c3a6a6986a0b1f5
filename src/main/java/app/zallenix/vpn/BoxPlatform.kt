package app.zallenix.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.system.OsConstants

import app.zallenix.core.BoxTrafficDiagnostics
import app.zallenix.core.Diagnostics

import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.NetworkInterface
import java.util.Collections

/**
 * Мост sing-box libbox ↔ Android:
 *   - [isUnderlyingValid] / [underlyingNetwork] — базовая сеть: с интернетом и не VPN;
 *   - [useProcFS]       — без доступа к чужим сокетам;
 *   - [autoDetectInterfaceControl] — бросает при провале protect.
 */
class BoxPlatform(private val service: ZallenixVpnService) : PlatformInterface {

    companion object {
        /**
         * Подходит ли сеть в качестве БАЗОВОЙ — Wi-Fi, мобилка и пр. (не нас самих):
         * есть INTERNET и NOT_VPN.
         */
        private fun isUnderlyingValid(cm: ConnectivityManager, n: Network): Boolean {
            // Capabilities are null for a network that has already disconnected; such a network is
            // rejected.
            val caps = cm.getNetworkCapabilities(n) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }

        /**
         * Базовая сеть туннеля: активная сеть, если она подходит, иначе первая подходящая
         * из всех, с приоритетом Wi-Fi.
         */
        fun underlyingNetwork(cm: ConnectivityManager): Network? {
            cm.activeNetwork
                ?.takeIf { isUnderlyingValid(cm, it) }
                ?.let { return it }
            // Sorting by a Boolean in descending order puts true first, so Wi-Fi networks come
            // ahead of the rest. The sort is stable, so the allNetworks order is kept within each
            // group.
            return cm.allNetworks
                .filter { isUnderlyingValid(cm, it) }
                .sortedByDescending { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                .firstOrNull()
        }
    }

    private val cm = service.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * Сеть, на которую сейчас опёрлись. Снимок прошлого выбора — только чтобы понять,
     * ДВИНУЛСЯ ли дефолт.
     */
    private var current: Network? = null

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * check throws IllegalStateException on failure, so the core sees the error and does not use a
     * socket that still goes through the tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        // protect() обязан быть успешным, иначе транспортный сокет ядра уйдёт в собственный TUN.
        check(service.protect(fd)) { "Не удалось исключить транспортный сокет из VPN" }
    }

    override fun openTun(options: TunOptions): Int = service.openTun(options)

    override fun useProcFS(): Boolean = false

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): Int = -1

    override fun packageNameByUid(uid: Int): String = ""
    override fun uidByPackageName(packageName: String?): Int = -1

    override fun writeLog(message: String?) {
        // Лог ядра уходит в диагностику трафика.
        BoxTrafficDiagnostics.accept(message)
    }

    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun systemCertificates(): StringIterator? = null
    override fun clearDNSCache() {}

    // STAGE 3220 / 3221 — начало и конец запуска монитора сети.
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Diagnostics.record(Diagnostics.Event.STAGE, code = 3220)
        // The listener gets the current default right away, before any callback is registered;
        // otherwise the core would have no interface until the first network event.
        updateInterface(listener)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = updateInterface(listener)
            override fun onLost(network: Network) = updateInterface(listener)
            // Дефолт тот же, а свойства линка другие.
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
                updateInterface(listener)
        }
        callback = cb
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            cb,
        )
        Diagnostics.record(Diagnostics.Event.STAGE, code = 3221)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        // runCatching covers unregisterNetworkCallback throwing, for example when the callback was
        // never registered or was already removed, so closing can run more than once.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        // Resetting current means the first update after a restart counts as a first choice, so
        // onUnderlyingNetworkChanged is not called for it.
        current = null
    }

    private fun updateInterface(listener: InterfaceUpdateListener) {
        val network = underlyingNetwork(cm)
        val ifName = network?.let { cm.getLinkProperties(it)?.interfaceName }
        // NetworkInterface.getByName returns null for a name the JVM cannot see, which gives index
        // -1, the same as having no network.
        val ifIndex = ifName?.let { NetworkInterface.getByName(it)?.index } ?: -1
        // Нет сети — пустое имя и индекс -1.

        // Лимитность по флагу NOT_METERED, не по транспорту.
        val metered = network?.let { cm.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
        // When there is no network, an empty name and index -1 are sent rather than skipping the
        // call, so the core also learns when the default is lost.
        listener.updateDefaultInterface(ifName ?: "", ifIndex, metered, false)

        // Базовые сети VpnService совпадают с дефолтом ядра.
        service.setUnderlyingNetworks(network?.let { arrayOf(it) })
        // Read the previous network before overwriting current; swapping these two lines would
        // make prev always equal network, and the change callback would never fire.
        val prev = current
        current = network
        // Службе сообщаем только о смене сети, не о первом выборе.
        if (prev != null && prev != network) service.onUnderlyingNetworkChanged()
    }

    /**
     * Системные интерфейсы для ядра; тип, лимитность и DNS берутся у сети Android
     * с тем же именем интерфейса.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val result = Collections.list(NetworkInterface.getNetworkInterfaces()).map { nif ->
            io.nekohasekai.libbox.NetworkInterface().apply {
                name = nif.name
                index = nif.index
                // Reading mtu can throw SocketException, for example when the interface has gone
                // away; 1500 is used in that case.
                mtu = runCatching { nif.mtu }.getOrDefault(1500)
                flags = (if (nif.isUp) OsConstants.IFF_UP or OsConstants.IFF_RUNNING else 0) or
                    (if (nif.isLoopback) OsConstants.IFF_LOOPBACK else 0) or
                    (if (nif.supportsMulticast()) OsConstants.IFF_MULTICAST else 0)
                addresses = Strings(
                    nif.interfaceAddresses.map { "${it.address.hostAddress?.substringBefore('%')}/${it.networkPrefixLength}" },
                )
                dnsServer = Strings(emptyList())
                type = 0

                // Сеть Android ищем по имени интерфейса.
                cm.allNetworks.firstOrNull { cm.getLinkProperties(it)?.interfaceName == nif.name }
                    ?.let { net ->
                        val caps = cm.getNetworkCapabilities(net)
                        // 0 — Wi-Fi, 1 — сотовая, 2 — Ethernet, 3 — прочее
                        type = when {
                            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> 0
                            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> 1
                            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> 2
                            else -> 3
                        }
                        metered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
                        dnsServer = Strings(
                            cm.getLinkProperties(net)?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList(),
                        )
                    }
            }
        }
        // The list is built in full before it is returned, so every interface and network lookup
        // happens in this one call.
        val interfaces = result.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext(): Boolean = interfaces.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = interfaces.next()
        }
    }

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState? = null

    override fun sendNotification(notification: Notification?) {}

    private class Strings(private val values: List<String>) : StringIterator {
        private var offset = 0
        /**
         * Returns the number of items not yet read, not the total size.
         */
        override fun len(): Int = values.size - offset
        override fun hasNext(): Boolean = offset < values.size
        override fun next(): String = values[offset++]
    }
}
