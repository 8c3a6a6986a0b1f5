/*
 * Defines an exception that carries a denial reason code and uses the matching Russian user-facing
 * text as its message.
 */
package app.zallenix.config

/**
 * The message is built from reason in the superclass call, before the instance exists, so
 * messageFor sits in the companion object.
 */
class AccessDenied(val reason: String) : Exception(messageFor(reason)) {
    companion object {
        /**
         * Matching is exact, so any code not listed here gets the generic revoked-or-invalid
         * subscription text.
         */
        fun messageFor(reason: String): String = when (reason) {
            "expired" -> "Срок доступа закончился. Продлите тариф в кабинете."
            "device_revoked" -> "Доступ этого устройства отозван."
            "device_limit" -> "Достигнут лимит устройств. Отзовите прежнее устройство в кабинете."
            "blocked" -> "Аккаунт заблокирован. Обратитесь в поддержку."
            "offline_expired" -> "Срок автономного доступа истёк. Требуется проверка подписки."
            "contact_required" -> "Подтвердите почту или войдите через Telegram."
            else -> "Доступ отозван или подписка недействительна. Откройте кабинет."
        }
    }
}
