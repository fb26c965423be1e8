/*
 * Stand-in for the advertising-ID service of the device's Play services, a host that no registry
 * serves: its binder answers GET_ID with this device's ID, made once, at random.
 */
package playservices

import advertising.AdvertisingIdClient
import android.os.Binder
import android.os.Parcel
import java.util.UUID

class AdvertisingIdService : Binder() {
    val id = UUID.randomUUID().toString()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != AdvertisingIdClient.GET_ID) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(AdvertisingIdClient.DESCRIPTOR)
        reply!!.writeNoException()
        reply.writeString(id)
        return true
    }
}
