package com.example.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/**
 * Reads the active SIM cards (physical and eSIM) for the dual-SIM selector.
 */
object SimManagerHelper {

    /**
     * Empty, never throwing, without the READ_PHONE_STATE permission or when telephony is absent.
     */
    @Suppress("DEPRECATION")
    fun getActiveSimCards(context: Context): List<SimCardInfo> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        return try {
            val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                ?: return emptyList()
            val defaultSmsId = SubscriptionManager.getDefaultSmsSubscriptionId()
            manager.activeSubscriptionInfoList.orEmpty().map { info ->
                SimCardInfo(
                    subscriptionId = info.subscriptionId,
                    slotIndex = info.simSlotIndex,
                    displayName = info.displayName?.toString().orEmpty(),
                    carrierName = info.carrierName?.toString().orEmpty(),
                    countryIso = info.countryIso.orEmpty(),
                    phoneNumber = info.number.orEmpty(),
                    isEsim = info.isEmbedded,
                    isDefault = info.subscriptionId == defaultSmsId
                )
            }
        } catch (e: SecurityException) {
            emptyList()
        }
    }
}
