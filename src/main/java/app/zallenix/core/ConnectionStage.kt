/*
 * Names each connection phase with a numeric code and Russian description text. Codes are not in
 * declaration order: ENGINE_CREATE and ENGINE_START use the 3200 range.
 */
package app.zallenix.core

enum class ConnectionStage(val code: Int, val description: String) {
    SETUP(3101, "Подготовка VPN-ядра"),
    NATIVE(3102, "Запуск транспорта"),
    CONFIG(3103, "Создание конфигурации"),
    ENGINE(3104, "Запуск VPN-интерфейса"),
    ENGINE_CREATE(3201, "Создание VPN-ядра"),
    ENGINE_START(3202, "Запуск VPN-ядра"),
    HEALTH(3105, "Проверка интернета через туннель"),
    MONITOR(3106, "Проверка работающего соединения")
}
