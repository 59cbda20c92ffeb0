package io.talvitia.wallet.wallet

/**
 * The app supports two kinds of wallets:
 * - **HD wallets** – those holding a mnemonic or belonging to a family via [StoredWallet.groupId].
 *   They are grouped into families, one family per mnemonic.
 * - **Imported wallets** – added by raw private key. Each stands alone and is shown individually.
 */
object WalletGroups {

    /** The wallet holds a mnemonic or belongs to an HD family. */
    fun StoredWallet.isHdWallet(): Boolean = encryptedMnemonic != null || groupId != null

    /**
     * Family id shared by every wallet derived from the same mnemonic: the wallet's [groupId], or its
     * own address if it holds a mnemonic. Null for imported-private-key wallets.
     */
    fun StoredWallet.getFamily(): String? = groupId ?: address.takeIf { encryptedMnemonic != null }

    /**
     * HD wallets grouped by family, each family sorted by [derivationIndex] ascending (missing index
     * counts as 0).
     */
    fun hdFamilies(wallets: List<StoredWallet>): List<Pair<String, List<StoredWallet>>> {
        // The non-null assertion cannot fail here: every HD wallet has either a groupId or a
        // mnemonic, so getFamily returns one of them. Families keep the order of their first
        // appearance.
        val byFamily = wallets
            .filter { it.isHdWallet() }
            .groupBy { it.getFamily()!! }
        // The sort is stable and a missing index counts as 0, so indices null, 2, 1 order as null,
        // 1, 2. Equal indices keep their input order.
        return byFamily.toList().map { (family, members) ->
            family to members.sortedBy { it.derivationIndex ?: 0 }
        }
    }

    /** Imported-private-key wallets — each stands alone and is shown individually. */
    fun imported(wallets: List<StoredWallet>): List<StoredWallet> = wallets.filter { !it.isHdWallet() }

    /** The wallet to represent [family] at the top level: the wallet whose address is the family id, else the first member. */
    fun familyRoot(wallets: List<StoredWallet>, family: String): StoredWallet? =
        wallets.firstOrNull { it.address == family && it.getFamily() == family }
            ?: wallets.firstOrNull { it.getFamily() == family }

    /** Next free derivation index within [family] (max stored + 1, or 1 if none tracked yet). */
    fun nextDerivationIndex(wallets: List<StoredWallet>, family: String): Int =
        (wallets.filter { it.getFamily() == family }.mapNotNull { it.derivationIndex }.maxOrNull() ?: 0) + 1
}
