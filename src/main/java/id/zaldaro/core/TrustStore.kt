package id.zaldaro.core

/** Where the node keeps a list of devices (trusted or blocked) between runs. */
interface TrustStore {
    fun load(): List<TrustedDevice>
    fun save(list: List<TrustedDevice>)
}

class MemoryTrustStore : TrustStore {
    @Volatile
    private var list = emptyList<TrustedDevice>()

    override fun load() = list

    override fun save(list: List<TrustedDevice>) {
        this.list = list
    }
}
