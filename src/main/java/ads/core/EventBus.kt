/*
 * Keeps a process-wide registry of buses keyed by random UUID strings, so a bus can be found again
 * by its id. Each bus passes posted events straight to its listener.
 */
package ads.core

import java.util.Collections
import java.util.HashMap
import java.util.UUID

class EventBus(private val listener: AdEventListener) {
    var id: String = UUID.randomUUID().toString()
        private set

    init {
        // Draw new ids until one is not taken by a registered bus
        while (buses[id] != null) {
            id = UUID.randomUUID().toString()
        }

        buses[id] = this
    }

    companion object {
        private val buses: MutableMap<String, EventBus> = Collections.synchronizedMap(HashMap<String, EventBus>())

        fun find(id: String): EventBus? = buses[id]
    }

    /**
     * Until this is called, the registry keeps the bus and its listener reachable.
     */
    fun unregister() {
        buses.remove(id)
    }

    fun post(event: Event) {
        listener.onAdEvent(event)
    }
}
