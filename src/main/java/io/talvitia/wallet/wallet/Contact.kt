package io.talvitia.wallet.wallet

import kotlinx.serialization.Serializable

/**
 * 联系人 / 收款地址簿条目：地址 → 备注名，附创建时间。
 * 以明文 SP 持久化（地址 + 昵称非机密）。
 */
@Serializable
data class Contact(
    val address: String,
    val name: String,
    val createdAt: Long,
)
